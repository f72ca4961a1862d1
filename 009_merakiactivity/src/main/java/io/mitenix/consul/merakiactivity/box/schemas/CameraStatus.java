/*
 * Holds a timestamp and a map from zone key to Person count, read through same-named getters and
 * set through setters that return this for chaining.
 */
package io.mitenix.consul.merakiactivity.box.schemas;

import java.io.Serializable;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;

public class CameraStatus implements Serializable {
    private Instant ts;
    /**
     * Starts as an empty HashMap, so zones() is non-null until zones(null) is called.
     */
    private Map<String,Person> zones = new HashMap<>();

    public Instant ts() {
        return ts;
    }

    public Map<String, Person> zones() {
        return zones;
    }

    public CameraStatus ts(Instant ts) {
        this.ts = ts;
        return this;
    }

    /**
     * Keeps the caller's map itself rather than a copy, so later edits through either reference
     * are seen by both.
     */
    public CameraStatus zones(Map<String, Person> zones) {
        this.zones = zones;
        return this;
    }
}
