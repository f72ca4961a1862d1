/*
 * Restarts one application that runs as a system service. responseTo reads the "observable"
 * parameter, strips double quotes, looks the id up in the master data, and restarts the service
 * through ServiceController while holding the shared AppMonitorService lock. isAvailable runs the
 * same lookup without the lock and offers the operation only while the service is running.
 */
package io.mitenix.consul.monitoringactivity.service.requesthandlers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.service.AppMonitorService;
import io.mitenix.consul.monitoringactivity.system.ServiceController;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;

import jakarta.jms.Message;

public class RestartServiceRequest implements RequestAttendant {

    public static final String ID = "restartService";
    private final Activity.Context context;

    public RestartServiceRequest(Activity.Context context) {
        this.context = context;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RequestResult responseTo(Message request) {
        Logger.trace("RestartServiceRequest");
        // Holding the shared lock stops this restart from overlapping a start, stop or tag request
        // handled at the same time.
        synchronized (AppMonitorService.monitor) {
            try {
                String id = parameter(request, "observable");
                if (id == null) return new RequestResult(false, "Observable not found");
                // Every double quote is stripped before lookup, so a value sent as "\"app1\"" is
                // looked up as app1.
                id = id.replace("\"", "");
                Observable observable = context.terminal().master().observable(id);
                // Refuses both a lookup that is not an Application and an Application without a
                // system service.
                if (!(observable instanceof Application application) || application.systemService() == null)
                    return new RequestResult(false, "Application not found or is not a service");
                boolean restart = new ServiceController(context).restart(application);
                // The message text is the same whether restart returned true or false; only the
                // success flag tells them apart.
                return new RequestResult(restart, "Service restarted successfully");
            } catch (Throwable e) {
                Logger.error(e);
                return new RequestResult(false, e.getMessage());
            }
        }
    }

    @Override
    public boolean isAvailable(Message message) {
        try {
            String id = parameter(message, "observable");
            if (id == null) return false;
            id = id.replace("\"", "");
            Observable observable = context.terminal().master().observable(id);
            if (!(observable instanceof Application application) || application.systemService() == null)
                return false;
            // Restart is offered only for a service that is currently running; any exception
            // reports unavailable.
            return new ServiceController(context).isRunning(application);
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

}
