/*
 * Box settings parsed from command-line arguments; the home directory is the "home" argument, or
 * the user's home directory when it is absent.
 */
package io.mitenix.consul.merakiactivity.box;

import io.mitenix.alexandria.core.BoxConfiguration;

import java.io.File;

public class MerakiActivityConfiguration extends BoxConfiguration {

	public MerakiActivityConfiguration(String[] args) {
		super(args);
	}

	@Override
	public File home() {
		return new File(args.getOrDefault("home", System.getProperty("user.home")));
	}
}
