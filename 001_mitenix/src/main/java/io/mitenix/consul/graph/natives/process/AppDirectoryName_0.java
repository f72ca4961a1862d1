/*
 * Supplies a process's application directory name, which is simply its short name, read from the
 * Process layer that self must bind before value is called.
 */
package io.mitenix.consul.graph.natives.process;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class AppDirectoryName_0 implements Expression<String> {
	private io.mitenix.consul.model.Process self;

	@Override
	public String value() {
		return self.shortName();
	}

	@Override
	public void self(Layer self) {
		// A layer of any other type fails this cast; selfClass tells callers which type to pass.
		this.self = (io.mitenix.consul.model.Process) self;
	}

	@Override
	public Class<? extends Layer> selfClass() {
		return io.mitenix.consul.model.Process.class;	}
}
