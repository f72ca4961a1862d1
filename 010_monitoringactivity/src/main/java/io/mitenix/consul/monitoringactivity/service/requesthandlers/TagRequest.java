/*
 * Records a tag for an observable in the application map that the status and sampling handlers
 * also read. Both parameters come from the request and are stored with put under the shared
 * AppMonitorService lock, so a second tag for the same observable replaces the first.
 */
package io.mitenix.consul.monitoringactivity.service.requesthandlers;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.service.AppMonitorService;
import io.mitenix.consul.terminal.RequestAttendant;

import jakarta.jms.Message;

import java.util.Map;

public class TagRequest implements RequestAttendant {

    public static final String ID = "tag";
    private final Activity.Context context;
    private final Map<String, String> applications;

    public TagRequest(Activity.Context context, Map<String, String> applications) {
        this.context = context;
        this.applications = applications;
    }

    @Override
    public String id() {
        return ID;
    }

    @Override
    public RequestResult responseTo(Message request) {
        synchronized (AppMonitorService.monitor) {
            try {
                String observable = parameter(request, "observable");
                String tag = parameter(request, "tag");
                // The observable value is stored as received, without the quote stripping that the
                // service handlers apply.
                applications.put(observable, tag);
                return new RequestResult(true, "Tag added");
            } catch (Throwable e) {
                Logger.error(e);
                return new RequestResult(false, e.getMessage());
            }
        }
    }

    @Override
    public boolean isAvailable(Message message) {
        // Never offered as an available operation.
        return false;
    }

}
