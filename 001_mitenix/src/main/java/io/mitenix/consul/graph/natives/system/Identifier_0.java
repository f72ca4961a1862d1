/*
 * Supplies a String expression whose value is the identifier of the artifact of the System layer
 * bound through self, so self must be called before value.
 */
package io.mitenix.consul.graph.natives.system;

import io.mitenix.consul.graph.System;
import io.mitenix.tara.magritte.Expression;
import io.mitenix.tara.magritte.Layer;

public class Identifier_0 implements Expression<String> {
	private System self;

	@Override
	public String value() {
		return self.artifact().identifier();
	}

	public void self(Layer context) {
		this.self = (System) context;
	}

	public Class<? extends Layer> selfClass() {
		return System.class;
	}
}
