/*
 * Holds five int counters, each starting at zero. They are read through same-named getters and set
 * through setters that return this. For example, new ConnectionStats().assoc(3).success(2) leaves
 * auth, dhcp and dns at 0.
 */
package io.mitenix.consul.merakiactivity.box.schemas;

import java.io.Serializable;

public class ConnectionStats implements Serializable {
    /**
     * Because these fields are primitive ints, none can be null, and zero stands both for a
     * counter never set and for a real count of zero.
     */
    private int assoc = 0;
    private int auth = 0;
    private int dhcp = 0;
    private int dns = 0;
    private int success = 0;

    public int assoc() {
        return assoc;
    }

    public int auth() {
        return auth;
    }

    public int dhcp() {
        return dhcp;
    }

    public int dns() {
        return dns;
    }

    public int success() {
        return success;
    }

    public ConnectionStats assoc(int assoc) {
        this.assoc = assoc;
        return this;
    }

    public ConnectionStats auth(int auth) {
        this.auth = auth;
        return this;
    }

    public ConnectionStats dhcp(int dhcp) {
        this.dhcp = dhcp;
        return this;
    }

    public ConnectionStats dns(int dns) {
        this.dns = dns;
        return this;
    }

    public ConnectionStats success(int success) {
        this.success = success;
        return this;
    }
}
