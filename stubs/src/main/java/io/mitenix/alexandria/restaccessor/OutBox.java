// Stand-in for the alexandria framework's REST outbox (not available): failed requests are kept as JSON files
// in the directory and sent again every interval until they succeed or are rejected.
package io.mitenix.alexandria.restaccessor;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class OutBox {
	private final File directory;

	public OutBox(File directory, int intervalRetrySeconds) {
		this.directory = directory;
		ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
			Thread thread = new Thread(r, "outbox");
			thread.setDaemon(true);
			return thread;
		});
		executor.scheduleWithFixedDelay(this::retry, intervalRetrySeconds, intervalRetrySeconds, TimeUnit.SECONDS);
	}

	public synchronized void push(RequestBuilder.Request request) {
		try {
			directory.mkdirs();
			Files.writeString(new File(directory, System.nanoTime() + ".json").toPath(), Json.toJson(request));
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private synchronized void retry() {
		File[] files = directory.listFiles((d, name) -> name.endsWith(".json"));
		if (files == null) return;
		Arrays.sort(files);
		for (File file : files) {
			try {
				Json.<RequestBuilder.Request>fromJson(Files.readString(file.toPath()), RequestBuilder.Request.class).execute();
				file.delete();
			} catch (BadRequest e) {
				file.delete();
			} catch (AlexandriaException | IOException e) {
				return;
			}
		}
	}
}
