// Stand-in for the alexandria framework's directory watcher (not available): hands on to the JDK WatchService.
package io.mitenix.alexandria.scheduler.directory;

import io.mitenix.alexandria.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.Arrays;
import java.util.function.BiConsumer;

public class DirectorySentinel {

	public enum Event {
		OnCreate(StandardWatchEventKinds.ENTRY_CREATE), OnDelete(StandardWatchEventKinds.ENTRY_DELETE), OnModify(StandardWatchEventKinds.ENTRY_MODIFY);

		private final WatchEvent.Kind<?> kind;

		Event(WatchEvent.Kind<?> kind) {
			this.kind = kind;
		}
	}

	private final WatchService service;

	public DirectorySentinel(File directory, BiConsumer<File, Event> listener, Event... events) throws IOException {
		this.service = FileSystems.getDefault().newWatchService();
		directory.toPath().register(service, Arrays.stream(events).map(e -> e.kind).toArray(WatchEvent.Kind[]::new));
		Thread thread = new Thread(() -> watch(directory.getAbsoluteFile(), listener), "sentinel-" + directory.getName());
		thread.setDaemon(true);
		thread.start();
	}

	private void watch(File directory, BiConsumer<File, Event> listener) {
		try {
			while (true) {
				WatchKey key = service.take();
				for (WatchEvent<?> e : key.pollEvents()) {
					Event event = Arrays.stream(Event.values()).filter(v -> v.kind == e.kind()).findFirst().orElse(null);
					if (event == null) continue;
					try {
						listener.accept(new File(directory, e.context().toString()), event);
					} catch (Throwable t) {
						Logger.error(t);
					}
				}
				if (!key.reset()) return;
			}
		} catch (InterruptedException | ClosedWatchServiceException ignored) {
		}
	}

	public void stop() {
		try {
			service.close();
		} catch (IOException e) {
			Logger.error(e);
		}
	}
}
