// Stand-in for the graph framework's loader (not available): stored values to Booleans.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Layer;

import java.util.List;

public class BooleanLoader {

	public static List<Boolean> load(List<?> values, Layer layer) {
		return Values.load(values, layer, v -> v instanceof Boolean ? (Boolean) v : Boolean.parseBoolean(v.toString()));
	}
}
