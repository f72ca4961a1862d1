// Stand-in for the graph framework's file store (not available): stashes as Kryo files under a directory.
package io.mitenix.magritte.framework.stores;

import io.mitenix.magritte.framework.Store;
import io.mitenix.magritte.io.StashDeserializer;
import io.mitenix.magritte.io.StashSerializer;
import io.mitenix.magritte.io.model.Stash;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileSystemStore implements Store {
	private final File directory;

	public FileSystemStore(File directory) {
		this.directory = directory;
	}

	public File directory() {
		return directory;
	}

	@Override
	public Stash stashFrom(String path) {
		File file = new File(directory, path);
		try {
			return file.exists() ? StashDeserializer.stashFrom(Files.readAllBytes(file.toPath())) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A stash with no nodes is no file. */
	@Override
	public void writeStash(Stash stash, String path) {
		Path file = new File(directory, path).toPath();
		try {
			if (stash.nodes.isEmpty()) {
				Files.deleteIfExists(file);
				return;
			}
			Files.createDirectories(file.getParent());
			Path temp = file.resolveSibling(file.getFileName() + ".tmp");
			Files.write(temp, StashSerializer.serialize(stash));
			Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public URL resourceFrom(String path) {
		try {
			return new File(directory, path).toURI().toURL();
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
