/*
 * Describes one gateway by network id, serial, model and last report time, plus a list of Uplink
 * entries. Each field has a getter named after it and a setter that returns this, so a value can
 * be built in one chained expression. An example is new
 * CellularGatewayStatus().serial(s).uplinks(list).
 */
package io.mitenix.consul.merakiactivity.box.schemas;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class CellularGatewayStatus implements Serializable {
    private String networkId;
    private String serial;
    private String model;
    private Instant lastReportedAt;
    /**
     * Starts as an empty ArrayList, so uplinks() gives a list rather than null until uplinks(null)
     * is called.
     */
    private List<Uplink> uplinks = new ArrayList<>();

    public String networkId() {
        return networkId;
    }

    public String serial() {
        return serial;
    }

    public String model() {
        return model;
    }

    public Instant lastReportedAt() {
        return lastReportedAt;
    }

    public List<Uplink> uplinks() {
        return uplinks;
    }

    public CellularGatewayStatus networkId(String networkId) {
        this.networkId = networkId;
        return this;
    }

    public CellularGatewayStatus serial(String serial) {
        this.serial = serial;
        return this;
    }

    public CellularGatewayStatus model(String model) {
        this.model = model;
        return this;
    }

    public CellularGatewayStatus lastReportedAt(Instant lastReportedAt) {
        this.lastReportedAt = lastReportedAt;
        return this;
    }

    /**
     * Stores the given list itself, so later changes through either reference show up in both.
     */
    public CellularGatewayStatus uplinks(List<Uplink> uplinks) {
        this.uplinks = uplinks;
        return this;
    }
}
