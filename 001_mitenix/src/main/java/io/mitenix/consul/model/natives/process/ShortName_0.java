/*
 * Derives the short name that the directory and log file expressions build on; self() binds the
 * Process and value() picks the name.
 */
package io.mitenix.consul.model.natives.process;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class ShortName_0 implements Expression<String> {
    private io.mitenix.consul.model.Process self;

    @Override
    public String value() {
        // The artifact's id wins whenever an artifact is present; only with no artifact does the
        // process identifier serve instead.
        return self.artifact() != null ? self.artifact().artifactId() : self.identifier();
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
