/*
 * Decides whether an Artifactory artifact is a snapshot from its URL, once self() has bound the
 * Artifactory layer.
 */
package io.mitenix.consul.model.natives.process.artifact.artifactory;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class Snapshot_0 implements Expression<Boolean> {
    private io.mitenix.consul.model.Process.Artifact.Artifactory self;

    @Override
    public Boolean value() {
        // Case-sensitive substring test: a URL containing "libs-snapshot-local" gives true, while
        // one with only "SNAPSHOT" in capitals gives false.
        return self.url().contains("snapshot");
    }

    @Override
    public void self(Layer context) {
        this.self = (io.mitenix.consul.model.Process.Artifact.Artifactory) context;
    }

    @Override
    public Class<? extends Layer> selfClass() {
        return io.mitenix.consul.model.Process.Artifact.Artifactory.class;
    }
}
