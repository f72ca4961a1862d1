// Stand-in for the graph framework's classpath store (not available): reads stashes and resources from the classpath.
package io.mitenix.magritte.framework.stores;

import io.mitenix.magritte.framework.Store;
import io.mitenix.magritte.io.StashDeserializer;
import io.mitenix.magritte.io.model.Stash;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.util.Collections;

public class ResourcesStore implements Store {
	private final ClassLoader loader = ResourcesStore.class.getClassLoader();

	@Override
	public Stash stashFrom(String path) {
		try (InputStream stream = loader.getResourceAsStream(path)) {
			return stream == null ? null : StashDeserializer.stashFrom(stream.readAllBytes());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** Read-only: nothing is written. */
	@Override
	public void writeStash(Stash stash, String path) {
	}

	@Override
	public URL resourceFrom(String path) {
		return loader.getResource(path);
	}

	public String relativePathOf(URL url) {
		String path = url.toString();
		if (path.contains("!/")) return path.substring(path.indexOf("!/") + 2);
		try {
			for (URL root : Collections.list(loader.getResources("")))
				if (path.startsWith(root.toString())) return path.substring(root.toString().length());
		} catch (IOException ignored) {
		}
		return url.getPath();
	}
}
