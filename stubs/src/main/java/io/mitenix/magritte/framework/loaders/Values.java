// Stand-in helper for the graph framework's loaders (not available): "$@class" is the value of that native, computed now.
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

class Values {

	static <T> List<T> load(List<?> values, Layer layer, Function<Object, T> convert) {
		List<T> result = new ArrayList<>();
		for (Object v : values) {
			if (v instanceof String && ((String) v).startsWith("$@")) v = FunctionLoader.load(v, layer, Expression.class).value();
			result.add(v == null ? null : convert.apply(v));
		}
		return result;
	}
}
