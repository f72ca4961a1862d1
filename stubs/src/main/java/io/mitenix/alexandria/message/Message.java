// Stand-in for the alexandria framework's message (not available): a typed list of attributes and components, written as text.
package io.mitenix.alexandria.message;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Text form: "[Type]" (or "[Parent.Child]" for a component), then one "key:value" line per value in
 * insertion order. A value holding a line break is written "key:" followed by its lines, each after a tab.
 */
public class Message {

	private final String type;
	final Map<String, List<String>> attributes = new LinkedHashMap<>();
	final List<Message> components = new ArrayList<>();

	public Message(String type) {
		this.type = type;
	}

	public String type() {
		return type;
	}

	public boolean contains(String attribute) {
		return attributes.containsKey(attribute);
	}

	public Value get(String attribute) {
		return new Value(attributes.get(attribute));
	}

	public Message set(String attribute, Object value) {
		if (value == null) return remove(attribute);
		attributes.put(attribute, new ArrayList<>());
		return append(attribute, value);
	}

	public Message append(String attribute, Object value) {
		List<String> values = attributes.computeIfAbsent(attribute, k -> new ArrayList<>());
		if (value instanceof Collection<?> c) c.forEach(v -> values.add(String.valueOf(v)));
		else if (value instanceof Object[] a) Arrays.stream(a).forEach(v -> values.add(String.valueOf(v)));
		else values.add(String.valueOf(value));
		if (values.isEmpty()) attributes.remove(attribute);
		return this;
	}

	public Message remove(String attribute) {
		attributes.remove(attribute);
		return this;
	}

	public Message remove(String attribute, Object value) {
		List<String> values = attributes.get(attribute);
		if (values == null) return this;
		values.remove(String.valueOf(value));
		if (values.isEmpty()) attributes.remove(attribute);
		return this;
	}

	public Message add(Message component) {
		components.add(component);
		return this;
	}

	public Message remove(Message component) {
		components.remove(component);
		return this;
	}

	public List<Message> components(String type) {
		return components.stream().filter(c -> c.type.equals(type)).collect(Collectors.toList());
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		write(builder, type);
		return builder.toString();
	}

	private void write(StringBuilder builder, String path) {
		builder.append('[').append(path).append("]\n");
		attributes.forEach((k, values) -> values.forEach(v -> {
			if (!v.contains("\n")) builder.append(k).append(':').append(v).append('\n');
			else builder.append(k).append(":\n\t").append(v.replace("\n", "\n\t")).append('\n');
		}));
		components.forEach(c -> c.write(builder, path + "." + c.type));
	}

	public static class Value {
		private final List<String> values;

		Value(List<String> values) {
			this.values = values;
		}

		public String asString() {
			return values == null ? null : values.get(0);
		}

		public Integer asInteger() {
			return values == null ? null : Integer.valueOf(asString());
		}

		public Double asDouble() {
			return values == null ? null : Double.valueOf(asString());
		}

		public Boolean asBoolean() {
			return values == null ? null : Boolean.valueOf(asString());
		}

		@SuppressWarnings("unchecked")
		public <T> T as(Class<T> type) {
			if (values == null) return null;
			if (type == String[].class) return (T) values.toArray(new String[0]);
			if (type == Integer.class) return (T) asInteger();
			if (type == Long.class) return (T) Long.valueOf(asString());
			if (type == Double.class) return (T) asDouble();
			if (type == Boolean.class) return (T) asBoolean();
			if (type == Instant.class) return (T) Instant.parse(asString());
			return (T) asString();
		}
	}
}
