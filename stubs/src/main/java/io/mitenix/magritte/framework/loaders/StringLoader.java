// Stand-in for the graph framework's loader (not available): stored values to Strings.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Layer;

import java.util.List;

public class StringLoader {

	public static List<String> load(List<?> values, Layer layer) {
		return Values.load(values, layer, Object::toString);
	}
}
