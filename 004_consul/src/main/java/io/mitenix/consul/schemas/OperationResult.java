/*
 * Carries an outcome flag and free-text remarks; a new instance reports success with empty remarks
 * until the chained setters change them.
 */
package io.mitenix.consul.schemas;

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
