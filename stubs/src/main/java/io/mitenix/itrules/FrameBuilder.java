// Stand-in for the itrules template engine (not available): builds frames; add(type) adds a type, add(slot, value)
// adds a value (an array adds each element, null adds nothing).
package io.mitenix.itrules;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FrameBuilder {
	private final Set<String> types = new LinkedHashSet<>();
	private final Map<String, List<Object>> slots = new LinkedHashMap<>();

	public FrameBuilder(String... types) {
		this.types.addAll(Arrays.asList(types));
	}

	public FrameBuilder add(String type) {
		types.add(type);
		return this;
	}

	public FrameBuilder add(String slot, Object value) {
		if (value == null) return this;
		List<Object> values = slots.computeIfAbsent(slot, k -> new ArrayList<>());
		if (value.getClass().isArray()) for (int i = 0; i < Array.getLength(value); i++) values.add(Array.get(value, i));
		else values.add(value);
		return this;
	}

	public Frame toFrame() {
		return new Frame(types, slots);
	}
}
