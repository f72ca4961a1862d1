/*
 * Holds a snapshot of one process's state: id, pid, running flag, exit value, debug port, memory,
 * cpu and threads. Each field has a getter and a fluent setter of the same name that returns this,
 * so calls chain, e.g. new ProcessStatus().pid(42).running(true).threads(3). Numeric fields start
 * at zero, running starts false and id starts null.
 */
package io.mitenix.consul.box.schemas;

import java.io.Serializable;

public class ProcessStatus implements Serializable {
	private String id;
	private int pid = 0;
	/**
	 * Boxed Boolean, so running(null) is accepted and running() then returns null.
	 */
	private Boolean running = false;
	private int exitValue = 0;
	private int debugPort = 0;
	private double memory = 0;
	private double cpu = 0;
	private int threads = 0;

	public String id() {
		return id;
	}

	public int pid() {
		return pid;
	}

	public Boolean running() {
		return running;
	}

	public int exitValue() {
		return exitValue;
	}

	public int debugPort() {
		return debugPort;
	}

	public double memory() {
		return memory;
	}

	public double cpu() {
		return cpu;
	}

	public int threads() {
		return threads;
	}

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

	public ProcessStatus debugPort(int debugPort) {
		this.debugPort = debugPort;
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
