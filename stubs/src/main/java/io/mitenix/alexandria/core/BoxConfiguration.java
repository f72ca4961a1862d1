// Stand-in for the alexandria framework's box configuration (not available): key=value arguments in a map.
package io.mitenix.alexandria.core;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class BoxConfiguration {
	protected Map<String, String> args = new HashMap<>();

	public BoxConfiguration(String[] args) {
		for (String arg : args) {
			int i = arg.indexOf('=');
			if (i > 0) this.args.put(arg.substring(0, i).trim(), arg.substring(i + 1).trim());
		}
	}

	public Map<String, String> args() {
		return args;
	}

	public String get(String key) {
		return args.get(key);
	}

	public File home() {
		return new File(args.getOrDefault("home", System.getProperty("user.home")));
	}
}
