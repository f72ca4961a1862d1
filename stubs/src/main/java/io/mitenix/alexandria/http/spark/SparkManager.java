// Stand-in for the alexandria framework's per-request manager (not available): reads Spark's request and keeps the written body.
package io.mitenix.alexandria.http.spark;

import spark.Request;

public class SparkManager<P> {
	private final Request request;
	private String body;

	public SparkManager(Request request) {
		this.request = request;
	}

	public String fromPath(String name) {
		return request.params(name);
	}

	public String fromQuery(String name) {
		return request.queryParams(name);
	}

	public String fromQueryOrDefault(String name, String defaultValue) {
		String value = request.queryParams(name);
		return value == null ? defaultValue : value;
	}

	public void write(String content) {
		this.body = content;
	}

	public String body() {
		return body;
	}

	public String ip() {
		return request.ip();
	}
}
