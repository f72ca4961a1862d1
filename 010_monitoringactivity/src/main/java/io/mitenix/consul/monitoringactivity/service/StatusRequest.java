/*
 * Answers a status request with a fresh measurement of this computer. The measurement uses the
 * configured tags and the Consumption stored under "status", and the resulting object is returned
 * as the response.
 */
package io.mitenix.consul.monitoringactivity.service;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.actions.ComputerMeasurementAction;
import io.mitenix.consul.monitoringactivity.model.Consumption;
import io.mitenix.consul.terminal.RequestAttendant;

import java.util.Map;

import jakarta.jms.Message;

public class StatusRequest implements RequestAttendant {
    private final Activity.Context context;
    private final Map<String, String> tags;
    private final Activity.Store store;

    public StatusRequest(Activity.Context context, Map<String, String> tags, Activity.Store store) {
        this.context = context;
        this.tags = tags;
        this.store = store;
    }

    @Override
    public Object responseTo(Message request) {
        try {
            return new ComputerMeasurementAction(
                    context.observer(),
                    context.system(),
                    context.hostName(),
                    tags, store.get("status", Consumption.class)
            ).execute();
        } catch (Throwable e) {
            Logger.error(e);
        }
        // After a failure, the response is an empty string.
        return "";
	}

}
