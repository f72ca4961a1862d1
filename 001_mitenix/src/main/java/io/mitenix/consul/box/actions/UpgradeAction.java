package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulBox;

import java.io.IOException;

public class UpgradeAction {

	public ConsulBox box;

	/** Upgrades the host's packages with dnf, or yum where dnf is absent */
	public Boolean execute() throws Exception {
		try {
			return run("dnf", "-y", "upgrade");
		} catch (IOException e) {
			Logger.info("dnf not found: " + e.getMessage());
			return run("yum", "-y", "update");
		}
	}

	private boolean run(String... command) throws IOException, InterruptedException {
		return new ProcessBuilder(command).inheritIO().start().waitFor() == 0;
	}
}
