// Stand-in for the graph framework's loader (not available): stored values to Doubles.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Layer;

import java.util.List;

public class DoubleLoader {

	public static List<Double> load(List<?> values, Layer layer) {
		return Values.load(values, layer, v -> v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString()));
	}
}
