// Stand-in for the graph framework's expression (not available): a value computed from the layer it is bound to.
package io.mitenix.magritte.framework;

public interface Expression<T> {
	T value();

	default void self(Layer context) {
	}

	default Class<? extends Layer> selfClass() {
		return Layer.class;
	}
}
