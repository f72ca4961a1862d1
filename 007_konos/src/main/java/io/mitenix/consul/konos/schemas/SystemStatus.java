/*
 * Carries a serializable snapshot of one system's state: whether it has started, its id, memory,
 * cpu and thread count, and a creation time. Chained setters each return this, and the constructor
 * fills in the defaults.
 */
package io.mitenix.consul.konos.schemas;

import java.io.Serializable;
import java.time.Instant;

public class SystemStatus implements Serializable {
    private Instant created;
    /**
     * This is a boxed Boolean, so started(null) is accepted. Unboxing the getter result would then
     * throw.
     */
    private Boolean started;
    private String id;
    private double memory;
    private double cpu;
    private Integer threads;

    public SystemStatus() {
        created = null;
        // A new status reports started as true until started(false) is called. A default object
        // therefore does not mean the system is stopped.
        started = true;
        id = "";
        memory = 0;
        cpu = 0;
        threads = 0;
    }

    public Instant created() {
        return created;
    }

    public Boolean started() {
        return started;
    }

    public String id() {
        return id;
    }

    public double memory() {
        return memory;
    }

    public double cpu() {
        return cpu;
    }

    public Integer threads() {
        return threads;
    }

    public SystemStatus created(Instant created) {
        this.created = created;
        return this;
    }

    public SystemStatus started(Boolean started) {
        this.started = started;
        return this;
    }

    public SystemStatus id(String id) {
        this.id = id;
        return this;
    }

    public SystemStatus memory(double memory) {
        this.memory = memory;
        return this;
    }

    public SystemStatus cpu(double cpu) {
        this.cpu = cpu;
        return this;
    }

    public SystemStatus threads(Integer threads) {
        this.threads = threads;
        return this;
    }

}
