/*
 * Outcome of an operation: a success flag, true by default, and remarks, empty by default, set
 * through chained setters.
 */
package io.mitenix.consul.box.schemas;

import java.io.Serializable;

public class OperationResult implements Serializable {
	private Boolean success = true;
	private String remarks = "";

	public Boolean success() {
		return this.success;
	}

	public String remarks() {
		return this.remarks;
	}

	public OperationResult success(Boolean success) {
		this.success = success;
		return this;
	}

	public OperationResult remarks(String remarks) {
		this.remarks = remarks;
		return this;
	}
}
