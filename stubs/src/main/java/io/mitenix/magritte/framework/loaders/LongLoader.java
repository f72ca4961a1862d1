// Stand-in for the graph framework's loader (not available): stored values to Longs.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Layer;

import java.util.List;

public class LongLoader {

	public static List<Long> load(List<?> values, Layer layer) {
		return Values.load(values, layer, v -> v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString()));
	}
}
