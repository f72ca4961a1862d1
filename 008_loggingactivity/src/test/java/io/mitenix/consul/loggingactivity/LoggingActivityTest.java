/*
 * Runs the logging activity against an in-memory master datamart holding three applications and
 * captures every event it publishes as a message. Each test configures the activity with a JSON
 * list of application and file pairs, starts it and appends to log files. It then waits with
 * logs(n), which clears the captured list so each wait sees only new messages. Together the tests
 * cover configuration listing, one-time publishing, resuming after restart, skipped files and
 * master changes.
 */
package io.mitenix.consul.loggingactivity;

import com.google.gson.reflect.TypeToken;
import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.message.Message;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

class LoggingActivityTest {
	@TempDir
	Path folder;
	/**
	 * Filled by the terminal's publish callback while watchers run in the background and read by
	 * the test thread, so a copy-on-write list is used.
	 */
	private final List<Message> published = new CopyOnWriteArrayList<>();
	private Terminal terminal;
	private File billing;

	@BeforeEach
	void master() throws IOException {
		// Each published event is turned into a message and captured; the third callback ignores
		// what it receives.
		terminal = new Terminal(new MasterDatamart(null), e -> published.add(e.toMessage()), (q, t) -> {});
		terminal.publish(new ApplicationAssertion("obs", "app.billing").name("billing"));
		terminal.publish(new ApplicationAssertion("obs", "app.web").name("web"));
		terminal.publish(new ApplicationAssertion("obs", "app.batch").name("batch"));
		// Drops the messages of the three assertions above, so tests count only what the activity
		// publishes.
		published.clear();
		billing = Files.writeString(folder.resolve("billing.log"), "one\n").toFile();
	}

	@Test
	void configureListsEveryApplicationAndFailsOnAMissingFile() throws IOException {
		LoggingActivity activity = new LoggingActivity();
		assertTrue(activity.configure(context(Map.of("billing", billing.getPath())), store()).success());
		// Configured as billing, the entry comes back as app.billing with its file, and every
		// other master application appears with an empty file.
		assertEquals(Map.of("billing", billing.getPath(), "app.billing", "", "app.web", "", "app.batch", ""), logFiles(activity));
		Activity.Result result = new LoggingActivity().configure(context(Map.of("web", folder.resolve("none.log").toString())), store());
		assertEquals(new Activity.Result(false, "Any file configured does not exist"), result);
	}

	@Test
	void startPublishesFilesAndAppendedTextAndResumesAfterRestart() throws Exception {
		Path logs = Files.createDirectory(folder.resolve("web"));
		Files.writeString(logs.resolve("a.log"), "a1\n");
		Files.writeString(logs.resolve(".hidden"), "h\n");
		Map<String, String> config = Map.of("billing", billing.getPath(), "app.web", logs.toString());
		LoggingActivity activity = start(config);
		// The web folder publishes its visible a.log but not .hidden; the two first messages are
		// sorted because their order is not fixed.
		assertEquals(List.of("app.billing:one\n", "app.web:a1\n"), logs(2).stream().sorted().toList());
		append(billing, "two\n");
		assertEquals(List.of("app.billing:two\n"), logs(1));
		activity.onStop();
		// A new activity on the same store resumes from the saved cursor, so only three is
		// published, not one or two again.
		activity = start(config);
		append(billing, "three\n");
		assertEquals(List.of("app.billing:three\n"), logs(1));
		activity.onStop();
	}

	@Test
	void textAfterANonAsciiLineIsPublishedOnceAndWhole() throws Exception {
		LoggingActivity activity = start(Map.of("billing", billing.getPath()));
		logs(1);
		// A line with non-ASCII characters must arrive whole and once, and the next append must
		// not repeat any part of it.
		append(billing, "café ü\n");
		assertEquals(List.of("app.billing:café ü\n"), logs(1));
		append(billing, "next\n");
		assertEquals(List.of("app.billing:next\n"), logs(1));
		activity.onStop();
	}

	@Test
	void aConfiguredFileMissingAtStartIsSkippedAndItsFolderIsNotPublished() throws Exception {
		// other.log shares billing.log's folder yet is never published, so a missing file does not
		// fall back to its folder.
		Files.writeString(folder.resolve("other.log"), "other\n");
		LoggingActivity activity = new LoggingActivity();
		assertTrue(activity.configure(context(Map.of("billing", billing.getPath())), store()).success());
		// The file vanishes between configure and start; start still succeeds and nothing is
		// published.
		Files.delete(billing.toPath());
		assertTrue(activity.onStart().success());
		assertEquals(List.of(), published);
		activity.onStop();
	}

	@Test
	void applicationsCreatedOrRemovedInTheMasterFollowTheConfiguration() throws IOException {
		LoggingActivity activity = start(Map.of());
		// A new Java application in the master joins the configuration with an empty file, and a
		// removed one leaves it.
		terminal.publish(new ApplicationJavaAssertion("obs", "app.mail").name("mail"));
		assertEquals("", logFiles(activity).get("app.mail"));
		terminal.master().remove("app.web");
		assertFalse(logFiles(activity).containsKey("app.web"));
		activity.onStop();
	}

	@Test
	void stopSavesCursorsAndEndsWatching() throws Exception {
		LoggingActivity activity = start(Map.of("billing", billing.getPath()));
		logs(1);
		append(billing, "two\n");
		logs(1);
		// watchers are stopped also when their application has left the master
		terminal.master().remove("app.billing");
		assertEquals(new Activity.Result(true, "Stopped successfully"), activity.onStop());
		Map<String, Integer> cursors = store().get("log-cursors", new TypeToken<Map<String, Integer>>() {
		}.getType());
		// The cursor is keyed by absolute path and equals 8, the bytes of one and two with their
		// newlines (4 + 4), which ends what was published.
		assertEquals(Map.of(billing.getAbsolutePath(), 8), cursors);
		append(billing, "three\n");
		// An append after stop, followed by a one-second wait, publishes nothing, so the watchers
		// really ended.
		Thread.sleep(1000);
		assertEquals(List.of(), published);
	}

	private LoggingActivity start(Map<String, String> logFiles) throws IOException {
		LoggingActivity activity = new LoggingActivity();
		assertTrue(activity.configure(context(logFiles), store()).success());
		assertTrue(activity.onStart().success());
		return activity;
	}

	private Activity.Context context(Map<String, String> logFiles) {
		// Each map entry becomes an ApplicationLog, and the list is serialized as the LOG_FILES
		// value of the context.
		String json = Json.toJson(logFiles.entrySet().stream().map(e -> new LoggingActivity.ApplicationLog(e.getKey(), e.getValue())).toList());
		return new Activity.Context(Map.of(LoggingActivity.LOG_FILES, json), "obs", "host", "obs.host", null, terminal);
	}

	private Activity.Store store() throws IOException {
		return new Activity.Store(folder.resolve("store").toFile(), "logger");
	}

	private static Map<String, String> logFiles(LoggingActivity activity) {
		// The current configuration is read back as a list of maps with application and file keys.
		List<Map<String, String>> list = Json.fromJson(activity.currentConfiguration().get(LoggingActivity.LOG_FILES), List.class);
		return list.stream().collect(Collectors.toMap(m -> m.get("application"), m -> m.get("file")));
	}

	private static void append(File file, String text) throws IOException {
		Files.writeString(file.toPath(), text, StandardOpenOption.APPEND);
	}

	/**
	 * Waits up to 5 s for n Logs, takes them from published as "id:content".
	 */
	private List<String> logs(int n) throws InterruptedException {
		// Stops waiting once at least n messages arrived; any extra ones fail the size assertion,
		// which catches duplicates.
		for (int i = 0; i < 50 && published.size() < n; i++) Thread.sleep(100);
		List<String> logs = published.stream().map(m -> m.get("id").asString() + ":" + m.get("content").asString()).toList();
		// Cleared here, so the next call counts only messages published after this one.
		published.clear();
		assertEquals(n, logs.size(), logs.toString());
		return logs;
	}
}
