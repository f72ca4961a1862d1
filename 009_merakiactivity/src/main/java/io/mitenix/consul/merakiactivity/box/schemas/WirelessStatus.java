/*
 * Pairs a device serial with an optional ConnectionStats record, using same-named getters and
 * setters that return this.
 */
package io.mitenix.consul.merakiactivity.box.schemas;

import java.io.Serializable;

public class WirelessStatus implements Serializable {
    private String serial;
    /**
     * Null until connectionStats(...) is called, unlike the zero-filled counters inside
     * ConnectionStats.
     */
    private ConnectionStats connectionStats;

    public String serial() {
        return serial;
    }

    public ConnectionStats connectionStats() {
        return connectionStats;
    }

    public WirelessStatus serial(String serial) {
        this.serial = serial;
        return this;
    }

    public WirelessStatus connectionStats(ConnectionStats connectionStats) {
        this.connectionStats = connectionStats;
        return this;
    }
}
