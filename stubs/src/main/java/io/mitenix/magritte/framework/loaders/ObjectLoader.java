// Stand-in for the graph framework's loader (not available): stored objects as they are.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Layer;

import java.util.List;

public class ObjectLoader {

	public static <T> List<T> load(List<?> values, Class<T> type, Layer layer) {
		return Values.load(values, layer, type::cast);
	}
}
