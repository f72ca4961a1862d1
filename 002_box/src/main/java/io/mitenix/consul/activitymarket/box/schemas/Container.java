/*
 * Serializable value holding a container's version and URL, read through accessors and set by
 * chainable setters that return this.
 */
package io.mitenix.consul.activitymarket.box.schemas;

import java.io.Serializable;

public class Container implements Serializable {

	private String version;
	private String url;


	public String version() {
		return this.version;
	}

	public String url() {
		return this.url;
	}

	public Container version(String version) {
		this.version = version;
		return this;
	}

	public Container url(String url) {
		this.url = url;
		return this;
	}
}
