/*
 * Carries a serializable snapshot of a server's resource use and connection counts, filled in by
 * chained setters that each return this. The constructor sets every number to zero, the id to an
 * empty string and the timestamp to null. An unset field therefore reads as zero instead of
 * failing.
 */
package io.mitenix.consul.konos.schemas;

import java.io.Serializable;
import java.time.Instant;

public class ServerStatus implements Serializable {
    private Instant created;
    private String id;
    /**
     * These are primitive doubles, so memory, hdd and cpu can never be null. Their setters accept
     * any double, including negative values or NaN.
     */
    private double memory;
    private double hdd;
    private double cpu;
    /**
     * The connection counts are boxed, so inboundConnections(null) is accepted. A caller that
     * unboxes the getter result to int would then get a NullPointerException.
     */
    private Integer inboundConnections;
    private Integer outboundConnections;

    public ServerStatus() {
        created = null;
        id = "";
        memory = 0;
        hdd = 0;
        cpu = 0;
        inboundConnections = 0;
        outboundConnections = 0;
    }

    public Instant created() {
        return created;
    }

    public String id() {
        return id;
    }

    public double memory() {
        return memory;
    }

    public double hdd() {
        return hdd;
    }

    public double cpu() {
        return cpu;
    }

    public Integer inboundConnections() {
        return inboundConnections;
    }

    public Integer outboundConnections() {
        return outboundConnections;
    }

    public ServerStatus created(Instant created) {
        this.created = created;
        return this;
    }

    public ServerStatus id(String id) {
        this.id = id;
        return this;
    }

    public ServerStatus memory(double memory) {
        this.memory = memory;
        return this;
    }

    public ServerStatus hdd(double hdd) {
        this.hdd = hdd;
        return this;
    }

    public ServerStatus cpu(double cpu) {
        this.cpu = cpu;
        return this;
    }

    public ServerStatus inboundConnections(Integer inboundConnections) {
        this.inboundConnections = inboundConnections;
        return this;
    }

    public ServerStatus outboundConnections(Integer outboundConnections) {
        this.outboundConnections = outboundConnections;
        return this;
    }

}
