// Stand-in for the graph framework's store (not available): where stashes and resources are read and written.
package io.mitenix.magritte.framework;

import io.mitenix.magritte.io.model.Stash;

import java.net.URL;

public interface Store {
	Stash stashFrom(String path);

	void writeStash(Stash stash, String path);

	URL resourceFrom(String path);
}
