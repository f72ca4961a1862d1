/*
 * Holds one timed snapshot of a server's readings, keyed by an id: memory, disk, CPU, temperature,
 * and inbound and outbound connection counts. Each setter returns this, so a snapshot is built by
 * chaining.
 */
package io.mitenix.consul.schemas;

import java.io.Serializable;

public class ServerStatus implements Serializable {
	/**
	 * Null until set; the other fields start at empty or zero.
	 */
	private java.time.Instant ts;
	private String id = "";
	/**
	 * The readings are plain doubles with no unit or range check, so any value, including a
	 * negative one or NaN, is stored as given.
	 */
	private double memory = 0.0;
	private double hdd = 0.0;
	private double cpu = 0.0;
	private double temperature = 0.0;
	/**
	 * Boxed, so unlike the double readings these counts can be set to null.
	 */
	private Integer inboundConnections = 0;
	private Integer outboundConnections = 0;

	public java.time.Instant ts() {
		return this.ts;
	}

	public String id() {
		return this.id;
	}

	public double memory() {
		return this.memory;
	}

	public double hdd() {
		return this.hdd;
	}

	public double cpu() {
		return this.cpu;
	}

	public double temperature() {
		return this.temperature;
	}

	public Integer inboundConnections() {
		return this.inboundConnections;
	}

	public Integer outboundConnections() {
		return this.outboundConnections;
	}

	public ServerStatus ts(java.time.Instant ts) {
		this.ts = ts;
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

	public ServerStatus temperature(double temperature) {
		this.temperature = temperature;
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
