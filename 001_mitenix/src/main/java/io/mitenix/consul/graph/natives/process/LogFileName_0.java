/*
 * Derives a process's log file name from its bound Process layer.
 */
package io.mitenix.consul.graph.natives.process;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class LogFileName_0 implements Expression<String> {
	private io.mitenix.consul.model.Process self;

	@Override
	public String value() {
		// Appends the extension to the short name, so a short name "billing" gives "billing.log".
		return self.shortName() + ".log";
	}

	@Override
	public void self(Layer self) {
		this.self = (io.mitenix.consul.model.Process) self;
	}

	@Override
	public Class<? extends Layer> selfClass() {
		return io.mitenix.consul.model.Process.class;	}
}
