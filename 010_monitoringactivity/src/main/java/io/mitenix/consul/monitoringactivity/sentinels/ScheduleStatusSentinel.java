/*
 * Each run collects the Java and other application assertions, publishes those that changed, and
 * tracks online or offline state per application. The state is a Boolean flag stored under the id
 * plus LINE_STORE_SUFFIX. An online signal goes out when an application appears or returns, and an
 * empty-signal status when a known application of this observer is missing. Each transition is
 * therefore published once, not on every run. The assertion text is then saved under the
 * application's name for the next run's change check.
 */
package io.mitenix.consul.monitoringactivity.sentinels;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.actions.ApplicationAssertionCollector;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.ApplicationJava;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;
import io.mitenix.sumus.chronos.State;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.quartz.JobExecutionContext;

public class ScheduleStatusSentinel implements ScheduledTrigger {

	public static final String ONLINE_SIGNAL = "online";

	@Override
	public void execute(JobExecutionContext context) {
		try {
			new StatusAction((Activity.Context) context.getMergedJobDataMap().get("context"),
					(Activity.Store) context.getMergedJobDataMap().get("store"),
					(Map<String, String>) context.getMergedJobDataMap().get("tags")
			).execute();
		} catch (Exception e) {
			Logger.error(e);
		}
	}

	public static class StatusAction {

		public static final String SYSTEM = "System";
		public static final String LINE_STORE_SUFFIX = "\0line";
		private final Activity.Context context;
		private final Activity.Store store;
		private final Map<String, String> tags;
		private final Terminal terminal;

		public StatusAction(Activity.Context context, Activity.Store store, Map<String, String> tags) {
			this.context = context;
			this.store = store;
			this.terminal = context.terminal();
			this.tags = tags;
		}

		public void execute() {
			synchronized (Sentinels.monitor) {
				try {
					ApplicationAssertionCollector assertionCollector = new ApplicationAssertionCollector(context, store, tags);
					List<ApplicationJavaAssertion> javaApps = assertionCollector.javaApplications();
					List<ApplicationAssertion> apps = assertionCollector.applications();
					publish(javaApps, apps);
					// Saving must follow publishing. publishAssertions compares against the text
					// from the previous run, and saving first would make every assertion look
					// unchanged.
					save(javaApps);
					save(apps);
				} catch (Throwable e) {
					Logger.error(e);
				}
			}
		}

		private void publish(List<? extends ApplicationAssertion> javaApps, List<ApplicationAssertion> apps) {
			publishAssertions(javaApps);
			publishAssertions(apps);
			publishStatus(javaApps);
			publishStatus(apps);
			offlineOfNotFoundApps(javaApps, apps);
			refreshStoredStatus(javaApps, apps);
		}

		private void offlineOfNotFoundApps(List<? extends ApplicationAssertion> javaApps, List<ApplicationAssertion> apps) {
			// Collectors.toMap throws IllegalStateException if two publishable assertions share an
			// id, which ends the run in execute's catch.
			Map<String, ? extends ApplicationAssertion> javaAppsMap = javaApps.stream().filter(StatusAction::isPublishable).collect(Collectors.toMap(ApplicationAssertion::id, ja -> ja));
			Map<String, ApplicationAssertion> appsMap = apps.stream().filter(StatusAction::isPublishable).collect(Collectors.toMap(ApplicationAssertion::id, ja -> ja));
			terminal.master().applicationJavas().
					filter(ja -> ja.observer() != null && context.observer().equals(ja.observer().id())).
					filter(this::isPublishable).
					filter(ja -> {
						Boolean line = store.get(ja.id() + LINE_STORE_SUFFIX, Boolean.class);
						// A missing flag counts as online, so an application known to the master
						// but never seen by this process still gets one offline status.
						return !javaAppsMap.containsKey(ja.id()) && (line == null || line);
					}).
					forEach(ja -> {
						terminal.publish(status(ja.id(), List.of()));
						store.put(ja.id() + LINE_STORE_SUFFIX, false);
					});
			// ApplicationJava entities are skipped here because the loop above already handled
			// them.
			terminal.master().applications().
					filter(a -> !(a instanceof ApplicationJava)).
					filter(a -> a.observer() != null && context.observer().equals(a.observer().id())).
					filter(this::isPublishable).
					filter(a -> {
						Boolean line = store.get(a.id() + LINE_STORE_SUFFIX, Boolean.class);
						return !appsMap.containsKey(a.id()) && (line == null || line);
					}).
					forEach(a -> {
						terminal.publish(status(a.id(), List.of()));
						store.put(a.id() + LINE_STORE_SUFFIX, false);
					});
		}

		private void publishAssertions(List<? extends ApplicationAssertion> apps) {
			apps.stream().
					filter(a -> !withOutTs(a.toMessage()).equals(last(a.name()))).
					forEach(a -> {
						if (isPublishable(a)) terminal.publish(a);
						else if (!a.tags().contains(SYSTEM)) tags.put(a.name(), "unknown");
					});
		}

		private void publishStatus(List<? extends ApplicationAssertion> apps) {
			apps.stream().
					filter(StatusAction::isPublishable).
					forEach(app -> {
						MasterDatamart.ReelNode reelNode = terminal.master().statusReel(app.id());
						Boolean line = store.get(app.id() + LINE_STORE_SUFFIX, Boolean.class);
						// If the flag is true, the reel exists and its state is On, nothing is
						// published. A missing flag, a false flag, a missing reel or an Off state
						// republishes "online". state returns null when the reel is unavailable,
						// and null is not Off.
						if (line == null || !reelNode.exists() || !line || State.Off.equals(state(reelNode)))
							terminal.publish(status(app.id(), List.of(ONLINE_SIGNAL)));
						store.put(app.id() + LINE_STORE_SUFFIX, true);
					});
		}

		private static State state(MasterDatamart.ReelNode reelNode) {
			try {
				return reelNode.stateOf(ONLINE_SIGNAL);
			} catch (MasterDatamart.ReelNotAvailableException e) {
				return null;
			}
		}

		private void refreshStoredStatus(List<? extends ApplicationAssertion> javaApps, List<ApplicationAssertion> apps) {
			// Every stored flag whose id is absent from both current lists is set to false, so an
			// application that returns later gets a fresh online signal. replace removes the
			// suffix wherever it appears in the key.
			List<String> offlineApps = store.keys().
					filter(k -> k.endsWith(ScheduleStatusSentinel.StatusAction.LINE_STORE_SUFFIX)).
					map(k -> k.replace(ScheduleStatusSentinel.StatusAction.LINE_STORE_SUFFIX, "")).
					filter(k -> javaApps.stream().noneMatch(a -> a.id().equals(k)) && apps.stream().noneMatch(a -> a.id().equals(k))).
					toList();
			offlineApps.forEach(k -> store.put(k + ScheduleStatusSentinel.StatusAction.LINE_STORE_SUFFIX, false));
		}

		private Status status(String id, List<String> signals) {
			// Every status event uses the "online" group. Callers pass ONLINE_SIGNAL for present
			// applications and an empty list for missing ones.
			return new Status(context.observer()).observable(id).group(ScheduleStatusSentinel.ONLINE_SIGNAL).signals(signals);
		}

		private static boolean isPublishable(ApplicationAssertion a) {
			return !a.tags().contains("unknown") && !a.tags().contains(SYSTEM);
		}

		/**
		 * Master entities may have null tags, which count as not publishable, whereas assertions
		 * are used as if they always carry tags.
		 */
		private boolean isPublishable(Application a) {
			return a.tags() != null && !a.tags().contains("unknown") && !a.tags().contains(SYSTEM);
		}

		private void save(List<? extends ApplicationAssertion> apps) {
			apps.forEach(a -> store.put(a.name(), withOutTs(a.toMessage())));
		}

		private String last(String name) {
			return store.get(name, String.class);
		}

		// Drops the timestamp line so that otherwise equal assertions compare as equal
		private String withOutTs(Message message) {
			return message.toString().replaceFirst("\nts:.*\n", "\n");
		}
	}
}
