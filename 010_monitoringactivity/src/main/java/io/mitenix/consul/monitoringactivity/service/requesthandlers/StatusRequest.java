/*
 * Answers a status request with a JSON snapshot of this machine. responseTo runs
 * ComputerMeasurementAction with the activity's observer, system and host name, the shared tag
 * map, and the "status" consumption held in the store. It serializes the result with Json.toJson
 * and reads no parameters from the request. isAvailable, by contrast, resolves the request's
 * "observable" parameter and reports available only for an application whose system service is
 * running.
 */
package io.mitenix.consul.monitoringactivity.service.requesthandlers;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.actions.ComputerMeasurementAction;
import io.mitenix.consul.monitoringactivity.model.Consumption;
import io.mitenix.consul.monitoringactivity.system.ServiceController;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;

import jakarta.jms.Message;

import java.util.Map;

public class StatusRequest implements RequestAttendant {

    public static final String ID = "status";
    private final Activity.Context context;
    private final Map<String, String> tags;
    private final Activity.Store store;

    public StatusRequest(Activity.Context context, Map<String, String> tags, Activity.Store store) {
        this.context = context;
        this.tags = tags;
        this.store = store;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RequestResult responseTo(Message request) {
        Logger.trace("StatusServiceRequest");
        try {
            // A failure in measurement or serialization comes back as a failed result carrying the
            // exception message.
            return new RequestResult(true, Json.toJson(new ComputerMeasurementAction(context.observer(), context.system(), context.hostName(), tags, store.get("status", Consumption.class)).execute()));
        } catch (Throwable e) {
            Logger.error(e);
            return new RequestResult(false, e.getMessage());
        }
    }

    @Override
    public boolean isAvailable(Message message) {
        // Catches Throwable, so even errors from the lookup or the controller report unavailable
        // instead of propagating.
        try {
            String id = parameter(message, "observable");
            if (id == null) return false;
            id = id.replace("\"", "");
            Observable observable = context.terminal().master().observable(id);
            if (!(observable instanceof Application application) || application.systemService() == null) return false;
            return new ServiceController(context).isRunning(application);
        } catch (Throwable e) {
            Logger.error(e);
            return false;
        }
    }

}
