// Stand-in for the graph framework's I18n (not available): messages from registered resource bundles, else the key.
package io.mitenix.magritte.framework.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18n {
	private final List<String> bundles = new ArrayList<>();

	public I18n register(String bundle) {
		bundles.add(bundle);
		return this;
	}

	public String message(String language, String key) {
		for (String bundle : bundles)
			try {
				return ResourceBundle.getBundle(bundle, Locale.forLanguageTag(language)).getString(key);
			} catch (MissingResourceException ignored) {
			}
		return key;
	}
}
