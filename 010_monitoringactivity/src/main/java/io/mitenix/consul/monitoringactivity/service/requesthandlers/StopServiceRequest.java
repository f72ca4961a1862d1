/*
 * Stops an application that runs as a system service. responseTo resolves the "observable"
 * parameter with the private helper, which strips double quotes and queries the master data. It
 * then calls ServiceController.stop while holding the shared AppMonitorService lock. isAvailable
 * repeats that lookup and offers the operation only while the service is running.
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

public class StopServiceRequest implements RequestAttendant {

    public static final String ID = "stopService";
    private final Activity.Context context;

    public StopServiceRequest(Activity.Context context) {
        this.context = context;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RequestResult responseTo(Message request) {
        Logger.trace("StopServiceRequest");
        // Serializes with the restart, start and tag handlers through the shared lock.
        synchronized (AppMonitorService.monitor) {
            try {
                Observable observable = observable(request);
                // Reached when the parameter is absent or the master lookup yields null.
                if (observable == null) return new RequestResult(false, "Observable not found");
                // A found observable that is not an Application, or an Application without a
                // system service, is refused.
                if (!(observable instanceof Application application) || application.systemService() == null)
                    return new RequestResult(false, "Service not found or is not a service");
                boolean stop = new ServiceController(context).stop(application);
                // The message is fixed; the boolean from stop alone decides success.
                return new RequestResult(stop, "Service stopped successfully");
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
            // Stopping is offered only while the service is running; any exception reports
            // unavailable.
            return new ServiceController(context).isRunning(application);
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
