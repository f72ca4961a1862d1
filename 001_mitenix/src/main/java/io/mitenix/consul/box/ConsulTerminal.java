/*
 * Publishes consul process and server events to Datahub through the connector, mapping each event
 * class to a fixed topic path. The generic publish checks the runtime type and forwards to the
 * matching typed overload. Objects of any other type are not sent.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.event.Event;
import io.mitenix.cesar.datahub.events.consul.process.ProcessLog;
import io.mitenix.cesar.datahub.events.consul.process.ProcessStatus;
import io.mitenix.cesar.datahub.events.consul.server.ServerBoot;
import io.mitenix.cesar.datahub.events.consul.server.ServerInfo;
import io.mitenix.cesar.datahub.events.consul.server.ServerLog;
import io.mitenix.cesar.datahub.events.consul.server.ServerStatus;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

public class ConsulTerminal {

    private final DatahubConnector connector;
    private final Map<BiConsumer<?, String>, List<Consumer<Event>>> consumers = new HashMap<>();

    public ConsulTerminal(DatahubConnector connector) {
        this.connector = connector;
    }

    /**
     * Each check runs in turn with no early return, so an object matching several of these classes
     * is sent once for each match.
     */
    public void publish(Object event, String split) {
        if (event instanceof ProcessLog) publish((ProcessLog) event);
        if (event instanceof ProcessStatus) publish((ProcessStatus) event);
        if (event instanceof ServerBoot) publish((ServerBoot) event);
        if (event instanceof ServerInfo) publish((ServerInfo) event);
        if (event instanceof ServerLog) publish((ServerLog) event);
        if (event instanceof ServerStatus) publish((ServerStatus) event);
    }

    /**
     * Topic paths follow consul.<area>.<EventName>; each overload calls sendEvent, which logs an
     * error and drops the event when the connector is not connected.
     */
    public void publish(ProcessLog processLog) {
        connector.sendEvent("consul.process.ProcessLog", processLog);
    }

    public void publish(ProcessStatus processStatus) {
        connector.sendEvent("consul.process.ProcessStatus", processStatus);
    }

    public void publish(ServerBoot serverBoot) {
        connector.sendEvent("consul.server.ServerBoot", serverBoot);
    }

    public void publish(ServerInfo serverInfo) {
        connector.sendEvent("consul.server.ServerInfo", serverInfo);
    }

    public void publish(ServerLog serverLog) {
        connector.sendEvent("consul.server.ServerLog", serverLog);
    }

    public void publish(ServerStatus serverStatus) {
        connector.sendEvent("consul.server.ServerStatus", serverStatus);
    }
}
