/*
 * Builds an artifact's coordinate string from the layer given to self(): groupId io.test,
 * artifactId Pinger and version 1.0 give io.test:Pinger:1.0.
 */
package io.mitenix.consul.model.natives.process.artifact;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class Identifier_0 implements Expression<String> {
    private io.mitenix.consul.model.Process.Artifact self;

    @Override
    public String value() {
        // self() must run first; until then self is null and this throws.
        return self.groupId() + ":" + self.artifactId() + ":" + self.version();
    }

    @Override
    public void self(Layer context) {
        this.self = (io.mitenix.consul.model.Process.Artifact) context;
    }

    @Override
    public Class<? extends Layer> selfClass() {
        return io.mitenix.consul.model.Process.Artifact.class;
    }
}
