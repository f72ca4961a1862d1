/*
 * Gives a Process's creation time as an Instant expression, bound to a Process through self().
 */
package io.mitenix.consul.model.natives.process;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

import java.time.Instant;

public class CreationTime_0 implements Expression<Instant> {
    private io.mitenix.consul.model.Process self;

    @Override
    public Instant value() {
        // Reads the clock on every call, so repeated calls return later instants and the bound
        // Process is not consulted.
        return Instant.now();
    }

    @Override
    public void self(Layer context) {
        this.self = (io.mitenix.consul.model.Process) context;
    }

    @Override
    public Class<? extends Layer> selfClass() {
        return io.mitenix.consul.model.Process.class;
    }
}
