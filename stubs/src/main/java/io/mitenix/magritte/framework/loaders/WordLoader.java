// Stand-in for the graph framework's loader (not available): stored words to enum constants.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Layer;

import java.util.List;

public class WordLoader {

	public static <E extends Enum<E>> List<E> load(List<?> values, Class<E> type, Layer layer) {
		return Values.load(values, layer, v -> type.isInstance(v) ? type.cast(v) : Enum.valueOf(type, v.toString()));
	}
}
