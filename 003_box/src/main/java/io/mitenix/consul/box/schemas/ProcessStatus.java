/*
 * Holds one process's status as returned by getProcessStatus, filled from the response body by
 * ResponseAdapter. Fields keep their defaults unless set: zero, false, and a null id. Each setter
 * returns this, so calls can be chained.
 */
package io.mitenix.consul.box.schemas;

import java.io.Serializable;

public class ProcessStatus implements Serializable {
	private String id;
	private int pid = 0;
	/**
	 * Boxed Boolean that starts as false, but running(null) can set it to null, so callers should
	 * not unbox it blindly.
	 */
	private Boolean running = false;
	private int exitValue = 0;
	private double memory = 0;
	private double cpu = 0;
	private int threads = 0;

	public String id() {
		return this.id;
	}

	public int pid() {
		return this.pid;
	}

	public Boolean running() {
		return this.running;
	}

	public int exitValue() {
		return this.exitValue;
	}

	public double memory() {
		return this.memory;
	}

	public double cpu() {
		return this.cpu;
	}

	public int threads() {
		return this.threads;
	}

	/**
	 * Setters share their getters' names and differ only by taking an argument.
	 */
	public ProcessStatus id(String id) {
		this.id = id;
		return this;
	}

	public ProcessStatus pid(int pid) {
		this.pid = pid;
		return this;
	}

	public ProcessStatus running(Boolean running) {
		this.running = running;
		return this;
	}

	public ProcessStatus exitValue(int exitValue) {
		this.exitValue = exitValue;
		return this;
	}

	public ProcessStatus memory(double memory) {
		this.memory = memory;
		return this;
	}

	public ProcessStatus cpu(double cpu) {
		this.cpu = cpu;
		return this;
	}

	public ProcessStatus threads(int threads) {
		this.threads = threads;
		return this;
	}

}
