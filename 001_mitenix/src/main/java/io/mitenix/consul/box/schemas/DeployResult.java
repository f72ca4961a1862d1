/*
 * Carries the outcome of a deploy as a success flag, remarks text and two ports, each read by a
 * no-argument accessor and set by a same-named setter that returns the object for chaining.
 */
package io.mitenix.consul.box.schemas;

import java.io.Serializable;

/**
 * A new DeployResult means success; a failure sets success(false) and its remarks.
 */
public class DeployResult implements Serializable {
	private Boolean success = true;
	private String remarks = "";
	/**
	 * Both ports stay 0 unless a setter is called.
	 */
	private Integer debugPort = 0;
	private Integer managementPort = 0;

	public Boolean success() {
		return this.success;
	}

	public String remarks() {
		return this.remarks;
	}

	public Integer debugPort() {
		return this.debugPort;
	}

	public Integer managementPort() {
		return this.managementPort;
	}

	public DeployResult success(Boolean success) {
		this.success = success;
		return this;
	}

	public DeployResult remarks(String remarks) {
		this.remarks = remarks;
		return this;
	}

	public DeployResult debugPort(Integer debugPort) {
		this.debugPort = debugPort;
		return this;
	}

	public DeployResult managementPort(Integer managementPort) {
		this.managementPort = managementPort;
		return this;
	}
}
