/*
 * Holds descriptive fields for one device: names and identifiers as Strings, coordinates as
 * doubles, a tag list and a configuration timestamp. Each field has a getter named after it and a
 * setter that stores the value and returns this, so fields can be filled in one chained call.
 * String fields and the Instant start as null. The coordinates and the tag list have non-null
 * starting values.
 */
package io.mitenix.consul.merakiactivity.box.schemas;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

public class Device implements Serializable {
    private String name;
    private String serial;
    private String mac;
    private String networkId;
    private String productType;
    private String model;
    private String address;
    /**
     * Primitive doubles start at 0.0, so a device whose coordinates were never set reads as lat
     * 0.0, lng 0.0. That cannot be told apart from one really placed at that point.
     */
    private double lat = 0.0;
    private double lng = 0.0;
    private String notes;
    /**
     * Starts as an empty ArrayList, so tags() is safe to iterate until tags(null) is called.
     */
    private List<String> tags = new ArrayList<>();
    private String lanIp;
    /**
     * Null until configurationUpdatedAt(...) is called; callers comparing times must handle that
     * case.
     */
    private Instant configurationUpdatedAt;
    private String firmware;
    private String url;

    public String name() {
        return name;
    }

    public String serial() {
        return serial;
    }

    public String mac() {
        return mac;
    }

    public String networkId() {
        return networkId;
    }

    public String productType() {
        return productType;
    }

    public String model() {
        return model;
    }

    public String address() {
        return address;
    }

    public double lat() {
        return lat;
    }

    public double lng() {
        return lng;
    }

    public String notes() {
        return notes;
    }

    public List<String> tags() {
        return tags;
    }

    public String lanIp() {
        return lanIp;
    }

    public Instant configurationUpdatedAt() {
        return configurationUpdatedAt;
    }

    public String firmware() {
        return firmware;
    }

    public String url() {
        return url;
    }

    public Device name(String name) {
        this.name = name;
        return this;
    }

    public Device serial(String serial) {
        this.serial = serial;
        return this;
    }

    public Device mac(String mac) {
        this.mac = mac;
        return this;
    }

    public Device networkId(String networkId) {
        this.networkId = networkId;
        return this;
    }

    public Device productType(String productType) {
        this.productType = productType;
        return this;
    }

    public Device model(String model) {
        this.model = model;
        return this;
    }

    public Device address(String address) {
        this.address = address;
        return this;
    }

    public Device lat(double lat) {
        this.lat = lat;
        return this;
    }

    public Device lng(double lng) {
        this.lng = lng;
        return this;
    }

    public Device notes(String notes) {
        this.notes = notes;
        return this;
    }

    /**
     * Stores the caller's list itself, not a copy, so adding a tag to the passed list afterwards
     * also changes this device's tags.
     */
    public Device tags(List<String> tags) {
        this.tags = tags;
        return this;
    }

    public Device lanIp(String lanIp) {
        this.lanIp = lanIp;
        return this;
    }

    public Device configurationUpdatedAt(Instant configurationUpdatedAt) {
        this.configurationUpdatedAt = configurationUpdatedAt;
        return this;
    }

    public Device firmware(String firmware) {
        this.firmware = firmware;
        return this;
    }

    public Device url(String url) {
        this.url = url;
        return this;
    }
}
