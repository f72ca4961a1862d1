/*
 * Holds one server log entry as a mutable, serializable value that is filled in by chained calls.
 * Each setter stores its argument and returns the same object, and the getter of the same name
 * reads it back. The text fields start as empty strings, but the creation time starts as null.
 */
package io.mitenix.consul.konos.schemas;

import java.io.Serializable;
import java.time.Instant;

public class ServerLog implements Serializable {
    private Instant created;
    private String level = "";
    private String message = "";
    private String sourceClass = "";
    private String sourceMethod = "";
    private String stackTrace = "";

    public Instant created() {
        return created;
    }

    public String level() {
        return level;
    }

    public String message() {
        return message;
    }

    public String sourceClass() {
        return sourceClass;
    }

    public String sourceMethod() {
        return sourceMethod;
    }

    public String stackTrace() {
        return stackTrace;
    }

    public ServerLog created(Instant created) {
        this.created = created;
        return this;
    }

    /**
     * None of the setters checks for null. Passing null replaces the empty-string default, and the
     * matching getter then returns null instead of "".
     */
    public ServerLog level(String level) {
        this.level = level;
        return this;
    }

    public ServerLog message(String message) {
        this.message = message;
        return this;
    }

    public ServerLog sourceClass(String sourceClass) {
        this.sourceClass = sourceClass;
        return this;
    }

    public ServerLog sourceMethod(String sourceMethod) {
        this.sourceMethod = sourceMethod;
        return this;
    }

    public ServerLog stackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
        return this;
    }

}
