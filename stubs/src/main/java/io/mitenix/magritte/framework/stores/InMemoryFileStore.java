// Stand-in for the graph framework's cached file store (not available): keeps the stashes read or written in memory,
// and writes through to the directory.
package io.mitenix.magritte.framework.stores;

import io.mitenix.magritte.io.model.Stash;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InMemoryFileStore extends FileSystemStore {
	private final Map<String, Stash> stashes = new ConcurrentHashMap<>();

	public InMemoryFileStore(File directory) {
		super(directory);
	}

	@Override
	public Stash stashFrom(String path) {
		Stash stash = stashes.get(path);
		if (stash == null && (stash = super.stashFrom(path)) != null) stashes.put(path, stash);
		return stash;
	}

	@Override
	public void writeStash(Stash stash, String path) {
		super.writeStash(stash, path);
		if (stash.nodes.isEmpty()) stashes.remove(path);
		else stashes.put(path, stash);
	}
}
