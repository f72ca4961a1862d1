/*
 * Computes a process's short name from the Process layer bound through self, choosing between
 * artifact id and identifier.
 */
package io.mitenix.consul.graph.natives.process;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class ShortName_0 implements Expression<String> {
	private io.mitenix.consul.model.Process self;

	@Override
	public String value() {
		// When an artifact is attached, its artifactId wins; a null artifact falls back to the
		// process identifier.
		return self.artifact() != null ? self.artifact().artifactId() : self.identifier();
	}

	@Override
	public void self(Layer self) {
		this.self = (io.mitenix.consul.model.Process) self;
	}

	@Override
	public Class<? extends Layer> selfClass() {
		return io.mitenix.consul.model.Process.class;
	}
}
