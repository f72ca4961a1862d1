/*
 * Gives a Process's directory name as its short name, unchanged; self() must bind the Process
 * before value() runs, or value() fails on a null reference.
 */
package io.mitenix.consul.model.natives.process;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class AppDirectoryName_0 implements Expression<String> {
    private io.mitenix.consul.model.Process self;

    @Override
    public String value() {
        return self.shortName();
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
