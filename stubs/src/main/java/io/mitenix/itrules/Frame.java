// Stand-in for the itrules template engine (not available): a frame has types and named slots of values.
package io.mitenix.itrules;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Frame {
	final Set<String> types;
	final Map<String, List<Object>> slots;

	Frame(Set<String> types, Map<String, List<Object>> slots) {
		this.types = new LinkedHashSet<>(types);
		this.slots = new LinkedHashMap<>();
		slots.forEach((k, v) -> this.slots.put(k, List.copyOf(v)));
	}

	public boolean is(String type) {
		return types.contains(type);
	}

	public List<Object> slot(String name) {
		return slots.getOrDefault(name, List.of());
	}
}
