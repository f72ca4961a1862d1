/*
 * Flags a process artifact hosted in Artifactory as a snapshot by inspecting its URL.
 */
package io.mitenix.consul.graph.natives.process.artifact.artifactory;

import io.mitenix.magritte.framework.Expression;
import io.mitenix.magritte.framework.Layer;

public class Snapshot_0 implements Expression<Boolean> {
	private io.mitenix.consul.model.Process.Artifact.Artifactory self;

	@Override
	public Boolean value() {
		// This is a case-sensitive substring test: ".../libs-snapshot/..." gives true, while
		// ".../SNAPSHOT/..." gives false.
		return self.url().contains("snapshot");
	}

	@Override
	public void self(Layer self) {
		this.self = (io.mitenix.consul.model.Process.Artifact.Artifactory) self;
	}

	@Override
	public Class<? extends Layer> selfClass() {
		return io.mitenix.consul.model.Process.Artifact.Artifactory.class;
	}
}
