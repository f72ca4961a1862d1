/*
 * Wires the monitoring activity's request handlers into the terminal's service registry and
 * removes them again. start() registers seven handlers under keys built as activityID plus "#"
 * plus an operation name; for example, an activityID of "mon" gives "mon#status". stop()
 * unregisters the same seven keys, so both methods must build keys the same way or a handler stays
 * registered. The applications map, store and scheduler given to the constructor are passed on to
 * the handlers by reference, so the tag, status and sampling handlers work on the same instances.
 * The static monitor object is the lock the service and tag handlers synchronize on, which
 * serializes their actions.
 */
package io.mitenix.consul.monitoringactivity.service;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.service.requesthandlers.RestartServiceRequest;
import io.mitenix.consul.monitoringactivity.service.requesthandlers.StartSamplingRequest;
import io.mitenix.consul.monitoringactivity.service.requesthandlers.StartServiceRequest;
import io.mitenix.consul.monitoringactivity.service.requesthandlers.StatusRequest;
import io.mitenix.consul.monitoringactivity.service.requesthandlers.StopSamplingRequest;
import io.mitenix.consul.monitoringactivity.service.requesthandlers.StopServiceRequest;
import io.mitenix.consul.monitoringactivity.service.requesthandlers.TagRequest;
import io.mitenix.cosmos.datahub.messages.universe.ObservableAssertion;

import java.util.List;
import java.util.Map;

public class AppMonitorService {

    /**
     * Shared lock: the restart, start-service, stop-service and tag handlers each hold it for
     * their whole responseTo, so at most one of them runs at a time.
     */
    public static final Object monitor = new Object();
    /**
     * Separator between activityID and the handler ID in the registration keys; the literal "#" in
     * the status and restart keys must stay equal to it.
     */
    public static final String SEP = "#";
    private final String activityID;
    private final Activity.Context context;
    private final Activity.Store store;
    /**
     * Map of observable to tag, written by TagRequest and read by the status and sampling
     * handlers.
     */
    private final Map<String, String> applications;
    private final AlexandriaScheduler scheduler;

    public AppMonitorService(String activityID, Activity.Context context, Activity.Store store, Map<String, String> applications, AlexandriaScheduler scheduler) {
        this.activityID = activityID;
        this.context = context;
        this.store = store;
        this.applications = applications;
        this.scheduler = scheduler;
    }

    /**
     * The status and restart keys are spelled as literals while the others use SEP plus the
     * handler's ID constant; both forms produce the same shape of string, which stop() must repeat
     * exactly.
     */
    public void start() {
        context.terminal().service().register(activityID + "#status", new StatusRequest(context, applications, store));
        context.terminal().service().register(activityID + "#restartService", new RestartServiceRequest(context));
        context.terminal().service().register(activityID + SEP + StartServiceRequest.ID, new StartServiceRequest(context));
        context.terminal().service().register(activityID + SEP + StopServiceRequest.ID, new StopServiceRequest(context));
        context.terminal().service().register(activityID + SEP + TagRequest.ID, new TagRequest(context, applications));
        context.terminal().service().register(activityID + SEP + StartSamplingRequest.ID, new StartSamplingRequest(context, scheduler, applications, store));
        context.terminal().service().register(activityID + SEP + StopSamplingRequest.ID, new StopSamplingRequest(context, scheduler, store));
    }

    public void stop() {
        // All seven unregister calls share one try, so the first failure skips the rest and is only
        // logged.
        try {
            context.terminal().service().unregister(activityID + "#status");
            context.terminal().service().unregister(activityID + "#restartService");
            context.terminal().service().unregister(activityID + SEP + StartServiceRequest.ID);
            context.terminal().service().unregister(activityID + SEP + StopServiceRequest.ID);
            context.terminal().service().unregister(activityID + SEP + TagRequest.ID);
            context.terminal().service().unregister(activityID + SEP + StartSamplingRequest.ID);
            context.terminal().service().unregister(activityID + SEP + StopSamplingRequest.ID);
        } catch (Exception e) {
            Logger.error(e);
        }
    }

    /**
     * Static description of the operations published for the activity named "monitoring-activity";
     * it lists four operations by name and does not depend on what start() registered.
     */
    public static List<ObservableAssertion.Operation> activityOperations() {
        return List.of(
                new ObservableAssertion.Operation().name("status").activity("monitoring-activity"),
                new ObservableAssertion.Operation().name("restartService").activity("monitoring-activity"),
                new ObservableAssertion.Operation().name("stopService").activity("monitoring-activity"),
                new ObservableAssertion.Operation().name("startService").activity("monitoring-activity")
        );
    }
}
