/*
 * Holds one uplink's connection details as Strings, plus an optional nested SignalStat with two
 * double readings. Each field has a getter named after it and a setter that stores the value and
 * returns this, so a record can be built in one chain. An example is new
 * Uplink().status(s).ip(a).signalStat(new SignalStat().rsrp(x)). All String fields start as null,
 * and none of the setters check their input.
 */
package io.mitenix.consul.merakiactivity.box.schemas;

import java.io.Serializable;

public class Uplink implements Serializable {
    /**
     * A single String despite the plural name; the getter and setter pass it through unchanged.
     */
    private String interfaces;
    private String status;
    private String ip;
    private String provider;
    private String publicIp;
    private String model;
    private String connectionType;
    private String apn;
    private String gateway;
    /**
     * Two separate fields rather than a list, so each must be set and read on its own.
     */
    private String dns1;
    private String dns2;
    private String signalType;
    private String iccid;
    /**
     * Null until signalStat(...) is called, so check it before reading rsrp() or rsrq().
     */
    private SignalStat signalStat;

    public String interfaces() {
        return interfaces;
    }

    public String status() {
        return status;
    }

    public String ip() {
        return ip;
    }

    public String provider() {
        return provider;
    }

    public String publicIp() {
        return publicIp;
    }

    public String model() {
        return model;
    }

    public String connectionType() {
        return connectionType;
    }

    public String apn() {
        return apn;
    }

    public String gateway() {
        return gateway;
    }

    public String dns1() {
        return dns1;
    }

    public String dns2() {
        return dns2;
    }

    public String signalType() {
        return signalType;
    }

    public String iccid() {
        return iccid;
    }

    public SignalStat signalStat() {
        return signalStat;
    }

    public Uplink interfaces(String interfaces) {
        this.interfaces = interfaces;
        return this;
    }

    public Uplink status(String status) {
        this.status = status;
        return this;
    }

    public Uplink ip(String ip) {
        this.ip = ip;
        return this;
    }

    public Uplink provider(String provider) {
        this.provider = provider;
        return this;
    }

    public Uplink publicIp(String publicIp) {
        this.publicIp = publicIp;
        return this;
    }

    public Uplink model(String model) {
        this.model = model;
        return this;
    }

    public Uplink connectionType(String connectionType) {
        this.connectionType = connectionType;
        return this;
    }

    public Uplink apn(String apn) {
        this.apn = apn;
        return this;
    }

    public Uplink gateway(String gateway) {
        this.gateway = gateway;
        return this;
    }

    public Uplink dns1(String dns1) {
        this.dns1 = dns1;
        return this;
    }

    public Uplink dns2(String dns2) {
        this.dns2 = dns2;
        return this;
    }

    public Uplink signalType(String signalType) {
        this.signalType = signalType;
        return this;
    }

    public Uplink iccid(String iccid) {
        this.iccid = iccid;
        return this;
    }

    /**
     * Stores the given object itself, so later setter calls on that SignalStat change what this
     * uplink reports.
     */
    public Uplink signalStat(SignalStat signalStat) {
        this.signalStat = signalStat;
        return this;
    }

    /**
     * Two readings held as primitive doubles, each set through a chaining setter.
     */
    public static class SignalStat implements Serializable {
        /**
         * Both start at 0.0 and cannot be null, so an unset reading and a real 0.0 look the same.
         */
        private double rsrp = 0.0;
        private double rsrq = 0.0;

        public double rsrp() {
            return rsrp;
        }

        public double rsrq() {
            return rsrq;
        }

        public SignalStat rsrp(double rsrp) {
            this.rsrp = rsrp;
            return this;
        }

        public SignalStat rsrq(double rsrq) {
            this.rsrq = rsrq;
            return this;
        }
    }
}
