// Stand-in for the graph framework's loader (not available): expressions, or native class names made into expressions,
// bound to the layer they read (or to its node's layer of the class they expect).
package io.mitenix.magritte.framework.loaders;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;
import io.mitenix.magritte.io.StashDeserializer;

import java.util.ArrayList;
import java.util.List;

public class FunctionLoader {

	public static <T> List<T> load(List<?> values, Layer self, Class<T> type) {
		List<T> result = new ArrayList<>();
		for (Object v : values) result.add(load(v, self, type));
		return result;
	}

	public static <T> T load(Object value, Layer self, Class<T> type) {
		if (value == null) return null;
		Expression<?> expression = value instanceof Expression ? (Expression<?>) value : newExpression(value.toString());
		Class<? extends Layer> selfClass = expression.selfClass();
		expression.self(selfClass.isInstance(self) ? self : self.core$().as(selfClass));
		return type.cast(expression);
	}

	private static Expression<?> newExpression(String name) {
		try {
			String className = StashDeserializer.className(name.startsWith("$@") ? name.substring(2) : name);
			return (Expression<?>) Class.forName(className).getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
