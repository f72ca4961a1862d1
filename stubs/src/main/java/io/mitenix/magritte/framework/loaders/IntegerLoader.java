// Stand-in for the graph framework's loader (not available): stored values to Integers.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Layer;

import java.util.List;

public class IntegerLoader {

	public static List<Integer> load(List<?> values, Layer layer) {
		return Values.load(values, layer, v -> v instanceof Number ? ((Number) v).intValue() : Integer.parseInt(v.toString()));
	}
}
