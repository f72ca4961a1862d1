/*
 * Pairs a system identifier with one piece of log text and its creation time as a serializable
 * value. Chained setters return this, the strings default to empty, and the timestamp stays null
 * until it is set.
 */
package io.mitenix.consul.konos.schemas;

import java.io.Serializable;
import java.time.Instant;

public class SystemLog implements Serializable {
    private Instant created;
    private String systemID = "";
    private String value = "";

    public Instant created() {
        return created;
    }

    public String systemID() {
        return systemID;
    }

    public String value() {
        return value;
    }

    public SystemLog created(Instant created) {
        this.created = created;
        return this;
    }

    public SystemLog systemID(String systemID) {
        this.systemID = systemID;
        return this;
    }

    public SystemLog value(String value) {
        this.value = value;
        return this;
    }

}
