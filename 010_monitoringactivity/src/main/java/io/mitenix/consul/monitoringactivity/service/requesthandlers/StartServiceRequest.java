/*
 * Starts an application that runs as a system service when asked through the terminal. responseTo
 * resolves the "observable" parameter with the private observable helper, which strips double
 * quotes and queries the master data. It then calls ServiceController.start while holding the
 * shared AppMonitorService lock. isAvailable repeats the lookup inline and offers the operation
 * only when the service is not running, the reverse of the stop and restart handlers.
 */
package io.mitenix.consul.monitoringactivity.service.requesthandlers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.service.AppMonitorService;
import io.mitenix.consul.monitoringactivity.system.ServiceController;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;

import jakarta.jms.JMSException;
import jakarta.jms.Message;

public class StartServiceRequest implements RequestAttendant {

    public static final String ID = "startService";
    private final Activity.Context context;

    public StartServiceRequest(Activity.Context context) {
        this.context = context;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RequestResult responseTo(Message request) {
        Logger.trace("StartServiceRequest");
        // Serializes with the restart, stop and tag handlers through the shared lock.
        synchronized (AppMonitorService.monitor) {
            try {
                Observable observable = observable(request);
                // Reached when the parameter is absent or the master lookup yields null.
                if (observable == null) return new RequestResult(false, "Observable not found");
                // A found observable that is not an Application, or an Application without a
                // system service, is refused.
                if (!(observable instanceof Application application) || application.systemService() == null)
                    return new RequestResult(false, "Service not found or is not a service");
                boolean start = new ServiceController(context).start(application);
                // The message is fixed; the boolean from start alone decides success.
                return new RequestResult(start, "Service started successfully");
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
            if (!(observable instanceof Application application) || application.systemService() == null) return false;
            // Negated, so starting is offered only while the service is stopped.
            return !new ServiceController(context).isRunning(application);
        } catch (Exception e) {
            Logger.error(e);
            return false;
        }
    }

    /**
     * Returns null when the parameter is absent; otherwise it strips every double quote, so
     * "\"app1\"" is looked up as app1.
     */
    private Observable observable(Message request) throws JMSException {
        String id = parameter(request, "observable");
        if (id == null) return null;
        id = id.replace("\"", "");
        return context.terminal().master().observable(id);
    }

}
