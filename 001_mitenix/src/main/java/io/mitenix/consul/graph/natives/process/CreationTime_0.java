/*
 * Produces a creation time for a Process layer by reading the system clock.
 */
package io.mitenix.consul.graph.natives.process;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

import java.time.Instant;

public class CreationTime_0 implements Expression<Instant> {
	private io.mitenix.consul.model.Process self;

	@Override
	public Instant value() {
		// Nothing is cached, so each evaluation returns the instant of that call and two calls can
		// differ.
		return java.time.Instant.now();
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
