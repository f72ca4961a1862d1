/*
 * A time-stamped snapshot with an id, four double metrics named memory, hdd, cpu and temperature,
 * and inbound and outbound connection counts, each read and set through same-named chained
 * accessors.
 */
package io.mitenix.consul.box.schemas;

import com.google.gson.annotations.JsonAdapter;

import java.io.Serializable;
import java.time.Instant;

public class ServerStatus implements Serializable {
	/**
	 * ts stays null until set; the adapter serializes it as ISO-8601 text and null as JSON null.
	 */
	@JsonAdapter(InstantAdapter.class)
	private Instant ts;
	private String id = "";
	/**
	 * The metrics are primitive doubles, so they read 0.0 when never set and can never be null.
	 */
	private double memory = 0.0;
	private double hdd = 0.0;
	private double cpu = 0.0;
	private double temperature = 0.0;
	/**
	 * The counts are boxed Integers starting at 0; their setters accept null, which the getters
	 * then return.
	 */
	private Integer inboundConnections = 0;
	private Integer outboundConnections = 0;

	public Instant ts() {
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

	public ServerStatus ts(Instant ts) {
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
