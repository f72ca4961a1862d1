// Stand-in for the alexandria framework's request adapter (not available): text to a typed value, Gson for objects.
package io.mitenix.alexandria.rest;

import io.mitenix.alexandria.Json;

public class RequestAdapter {
	@SuppressWarnings("unchecked")
	public static <T> T adapt(String value, Class<T> type) {
		if (value == null) throw new IllegalArgumentException("Missing value for " + type.getSimpleName());
		if (type == String.class) return (T) value;
		if (type == Boolean.class) return (T) Boolean.valueOf(value);
		return Json.fromJson(value, type);
	}
}
