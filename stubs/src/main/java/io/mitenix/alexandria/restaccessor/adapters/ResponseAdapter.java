// Stand-in for the alexandria framework's REST client adapter (not available): JSON text to a typed value with Gson.
package io.mitenix.alexandria.restaccessor.adapters;

import io.mitenix.alexandria.Json;

import java.lang.reflect.Type;

public class ResponseAdapter {
	@SuppressWarnings("unchecked")
	public static <T> T adapt(String content, Class<T> type) {
		return type == String.class ? (T) content : Json.fromJson(content, type);
	}

	public static <T> T adapt(String content, Type type) {
		return Json.fromJson(content, type);
	}
}
