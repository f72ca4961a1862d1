/*
 * Typed accessors over the command-line box configuration: the REST port, which may be null, and a
 * home folder that falls back to the user.home system property.
 */
package io.mitenix.consul.activitymarket.box;

import io.mitenix.alexandria.core.BoxConfiguration;

import java.io.File;

public class ActivityMarketConfiguration extends BoxConfiguration {
	public ActivityMarketConfiguration(String[] args) {
		super(args);
	}

	public String port() {
		return get("port");
	}

	public File home() {
		return new File(args.getOrDefault("home", System.getProperty("user.home")));
	}
}
