/*
 * Builds a Process's log file name from its short name, once self() has bound the Process.
 */
package io.mitenix.consul.model.natives.process;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class LogFileName_0 implements Expression<String> {
    private io.mitenix.consul.model.Process self;

    @Override
    public String value() {
        // For example, a short name of "api" yields "api.log"; no directory or other suffix is
        // added.
        return self.shortName() + ".log";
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
