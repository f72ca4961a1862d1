/*
 * Stops the periodic sampling started by StartSamplingRequest. It checks the sampling flag in the
 * store, unschedules the trigger by the shared StartSamplingRequest.KEY, and then writes the flag
 * as "false".
 */
package io.mitenix.consul.monitoringactivity.service.requesthandlers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

import org.quartz.TriggerKey;

public class StopSamplingRequest implements RequestAttendant {

    public static final String ID = "stopSampling";
    private final Activity.Context context;
    private final AlexandriaScheduler scheduler;
    private final Activity.Store store;

    public StopSamplingRequest(Activity.Context context, AlexandriaScheduler scheduler, Activity.Store store) {
        this.context = context;
        this.scheduler = scheduler;
        this.store = store;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RequestResult responseTo(Message request) {
        try {
            // Refuses when the flag is not set, so a second stop reports failure instead of
            // unscheduling again.
            if(!Boolean.TRUE.equals(store.get("monitor#sampling-trigger", Boolean.class))) return new RequestResult(false, "Sampling not active");
            // The trigger is unscheduled before the flag is written, so a scheduler error leaves
            // the flag set and a later stop can try again.
            scheduler.unscheduleJob(new TriggerKey(StartSamplingRequest.KEY));
            store.put("monitor#sampling-trigger", "false");
            return new RequestResult(true, "Sampling stopped");
        } catch (Throwable e) {
            Logger.error(e);
            return new RequestResult(false, e.getMessage());
        }
    }

    @Override
    public boolean isAvailable(Message message) {
        // Availability follows the same flag that responseTo checks.
        return Boolean.TRUE.equals(store.get("monitor#sampling-trigger", Boolean.class));
    }

}
