// Stand-in program for the activity host (not available): loads one activity, configures and starts it, prints what
// it publishes and sends, passes requests typed on stdin to the handlers it registered, and stops it on exit.
package io.mitenix.stubs;

import io.mitenix.alexandria.scheduler.AlexandriaScheduler;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.RequestAttendant;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobDetail;
import org.quartz.SchedulerException;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;

public class ActivityHost {

	/**
	 * Arguments: activity class (or a bare scheduled trigger class, see TriggerActivity), configuration file (properties), observer, host name. The store of each activity lives
	 * in -Dactivity.data (default "data")/id; -Dmaster.seed names a file of messages the master datamart starts from.
	 * A line "key [name=value ...]" on stdin is a request to the handler registered under key; "config" prints the
	 * activity's current configuration; "quit" stops.
	 */
	public static void main(String[] args) throws Exception {
		Class<?> type = Class.forName(args[0]);
		Activity activity = Job.class.isAssignableFrom(type) ? new TriggerActivity(type.asSubclass(Job.class)) : (Activity) type.getDeclaredConstructor().newInstance();
		Properties properties = new Properties();
		try (Reader reader = Files.newBufferedReader(Path.of(args[1]))) {
			properties.load(reader);
		}
		Map<String, String> configuration = new HashMap<>();
		properties.stringPropertyNames().forEach(k -> configuration.put(k, properties.getProperty(k)));
		String seed = System.getProperty("master.seed");
		Terminal terminal = new Terminal(new MasterDatamart(seed == null ? null : new File(seed)),
				event -> print("published", event.toString()), (queue, text) -> print("sent to queue " + queue, text));
		Activity.Store store = new Activity.Store(new File(System.getProperty("activity.data", "data"), activity.id()), activity.id());
		Activity.Context context = new Activity.Context(configuration, args[2], args[3], args[2] + "." + args[3], new Activity.System(), terminal);
		Activity.Result configured = activity.configure(context, store);
		print("configure", configured.toString());
		// only what configured is started
		if (!configured.success()) System.exit(1);
		print("onStart", activity.onStart().toString());
		Runtime.getRuntime().addShutdownHook(new Thread(() -> print("onStop", activity.onStop().toString())));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (line.trim().equals("quit")) System.exit(0);
			else if (line.trim().equals("config")) print("configuration", activity.currentConfiguration().toString());
			else if (!line.isBlank()) request(terminal, line.trim().split("\\s+"));
		}
		Thread.currentThread().join();
	}

	/**
	 * A word without "=" continues the value before it, so "observable=host.P 1" is one property.
	 */
	private static void request(Terminal terminal, String[] words) {
		RequestAttendant attendant = terminal.service().attendants().get(words[0]);
		if (attendant == null) {
			print("no handler " + words[0], "registered: " + terminal.service().attendants().keySet());
			return;
		}
		Map<String, String> properties = new LinkedHashMap<>();
		String name = null;
		for (int i = 1; i < words.length; i++)
			if (words[i].contains("=")) properties.put(name = words[i].substring(0, words[i].indexOf('=')), words[i].substring(words[i].indexOf('=') + 1));
			else if (name != null) properties.merge(name, " " + words[i], String::concat);
		jakarta.jms.Message request = request(properties);
		print("request " + words[0] + " " + properties, "available: " + attendant.isAvailable(request) + "\nanswer: " + attendant.responseTo(request));
	}

	private static jakarta.jms.Message request(Map<String, String> properties) {
		return (jakarta.jms.Message) Proxy.newProxyInstance(ActivityHost.class.getClassLoader(), new Class<?>[]{jakarta.jms.Message.class},
				(proxy, method, parameters) -> switch (method.getName()) {
					case "getStringProperty" -> properties.get(parameters[0]);
					case "getIntProperty" -> Integer.parseInt(properties.get(parameters[0]));
					case "toString" -> properties.toString();
					default -> throw new UnsupportedOperationException(method.getName());
				});
	}

	/**
	 * Runs a scheduled trigger that has no activity class: now and every -Dtrigger.seconds (default 60), with
	 * "context" and "store" in its job data. Its id is the class's simple name.
	 */
	public static class TriggerActivity implements Activity {
		private final Class<? extends Job> trigger;
		private final AlexandriaScheduler scheduler;
		private Context context;
		private Store store;

		public TriggerActivity(Class<? extends Job> trigger) {
			this.trigger = trigger;
			this.scheduler = new AlexandriaScheduler(trigger.getSimpleName());
		}

		public String id() {
			return trigger.getSimpleName();
		}

		public Result configure(Context context, Store store) {
			this.context = context;
			this.store = store;
			return new Result(true, "configured");
		}

		public Map<String, String> currentConfiguration() {
			return context.initialConfiguration();
		}

		public Result onStart() {
			try {
				JobDetail job = JobBuilder.newJob(trigger).usingJobData(new JobDataMap(Map.of("context", context, "store", store))).build();
				scheduler.scheduleJob(job, Set.of(TriggerBuilder.newTrigger().startNow()
						.withSchedule(SimpleScheduleBuilder.repeatSecondlyForever(Integer.getInteger("trigger.seconds", 60))).build()), true);
				scheduler.startSchedules();
				return new Result(true, "scheduled");
			} catch (SchedulerException e) {
				return new Result(false, e.getMessage());
			}
		}

		public Result onStop() {
			try {
				scheduler.shutdownSchedules();
				return new Result(true, "stopped");
			} catch (SchedulerException e) {
				return new Result(false, e.getMessage());
			}
		}
	}

	private static synchronized void print(String label, String text) {
		System.out.println("== " + label + "\n" + text);
	}
}
