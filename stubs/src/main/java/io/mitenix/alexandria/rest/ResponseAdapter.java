// Stand-in for the alexandria framework's response adapter (not available): a String as it is, anything else as JSON.
package io.mitenix.alexandria.rest;

import io.mitenix.alexandria.Json;

public class ResponseAdapter {
	public static String adapt(Object object) {
		return object instanceof String ? (String) object : Json.toJson(object);
	}
}
