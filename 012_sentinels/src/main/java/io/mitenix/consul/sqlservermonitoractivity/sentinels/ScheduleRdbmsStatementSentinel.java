/*
 * Polls a database over JDBC for per-statement statistics and publishes them as events. The Quartz
 * trigger takes an Activity.Context and Activity.Store from the merged job data map and hands them
 * to RDBMSMonitor. The monitor reads the JDBC url from the context's initial configuration and
 * loads a matching driver. On each run it derives a service id, asserts the service if the master
 * datamart lacks it, then runs a bundled SQL resource. Each row becomes a measurement keyed by the
 * SHA-1 of its statement text, first-seen statements are asserted and remembered in the store, and
 * status events mark the service online or offline.
 */
package io.mitenix.consul.sqlservermonitoractivity.sentinels;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.ScheduledTrigger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Service;
import io.mitenix.cosmos.datahub.measurements.monitoring.RdbmsStatement;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.QueryAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ServiceAssertion;
import io.mitenix.sumus.chronos.State;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.quartz.JobExecutionContext;

public class ScheduleRdbmsStatementSentinel implements ScheduledTrigger {
	@Override
	public void execute(JobExecutionContext context) {
		// The job data map must hold the entries "context" and "store". A new monitor is built on
		// every firing, so driver loading and the connection test repeat each time.
		new RDBMSMonitor((Activity.Context) context.getMergedJobDataMap().get("context"), (Activity.Store) context.getMergedJobDataMap().get("store")).execute();
	}


	public static class RDBMSMonitor {

		private String url;
		private final Activity.Store store;
		private final Activity.Context context;
		/**
		 * Driver classes keyed by URL prefix. loadDriver picks the first key the url starts with,
		 * and none of these prefixes overlap, so the map's unspecified iteration order does not
		 * matter.
		 */
		private final static Map<String, String> drivers = Map.of("jdbc:sqlserver", "com.microsoft.sqlserver.jdbc.SQLServerDriver",
				"jdbc:mysql", "com.mysql.jdbc.Driver",
				"jdbc:postgresql", "org.postgresql.Driver",
				"jdbc:sqlite", "org.sqlite.JDBC",
				"jdbc:redshift", "com.amazon.redshift.jdbc42.Driver");

		public RDBMSMonitor(Activity.Context context, Activity.Store store) {
			this.context = context;
			this.store = store;
			this.url = context.initialConfiguration().get("url");
			// Without a url the monitor stays inert: testConnection and execute both return early.
			if (url == null) return;
			loadDriver();
			testConnection();
		}

		public boolean testConnection() {
			// Sets the login timeout globally on DriverManager to one second. extractData later
			// raises it to five seconds. A failed test is only logged.
			DriverManager.setLoginTimeout(1);
			if (url == null) return false;
			try (Connection connection = DriverManager.getConnection(url)) {
				return true;
			} catch (SQLException e) {
				Logger.error(e.getMessage());
				return false;
			}
		}


		public void execute() {
			if (url == null) return;
			String[] split = url.split(";");
			final String database = Arrays.stream(split).filter(f -> f.startsWith("database")).map(f -> f.replace("database=", "")).findFirst().orElse(null);
			if (database == null) return;
			final String serviceId = split[0].replace("jdbc:", "") + "-" + database;
			Service service = context.terminal().master().service(serviceId);
			if (service == null)
				context.terminal().publish(new ServiceAssertion(context.observer() + "." + context.hostName(), serviceId).observer(context.observer()));
			extractData(serviceId).forEach(e -> context.terminal().publish(e));
		}

		public List<Event> extractData(String serviceId) {
			DriverManager.setLoginTimeout(5);
			String query = query();
			List<Event> events = new ArrayList<>();
			var serviceStatus = serviceStatus(serviceId);
			try (Connection connection = DriverManager.getConnection(url);
			     ResultSet result = connection.createStatement().executeQuery(query)) {
				// Online status is added only after the connection and query succeed, and only
				// when the datamart's last "online" shot is not On, so repeated runs do not
				// republish it.
				if (!serviceStatus) events.add(status(serviceId, "online"));
				while (result.next()) {
					String statement = result.getString("statement_text");
					// Skips the row describing the monitoring query itself, matched by exact text.
					if (statement.equals(query)) continue;
					String hash = sha1(statement);
					// The store serves as a set of known hashes, so each distinct statement's
					// assertion is published once, directly rather than through the returned list.
					if (store.get(hash, String.class) == null) {
						context.terminal().publish(assertion(statement, serviceId, hash));
						store.put(hash, statement);
					}
					events.add(measurement(result, hash));
				}
			} catch (SQLException | NoSuchAlgorithmException e) {
				Logger.error(e);
				// A failure mid-iteration still returns the measurements gathered so far, followed
				// by the offline status.
				events.add(status(serviceId, "offline"));
			}
			return events;
		}

		private Status status(String serviceId, String signal) {
			return new Status(ss())
					.observable(serviceId)
					.group("online")
					.signals(List.of(signal));
		}

		private boolean serviceStatus(String serviceId) {
			try {
				// A missing reel counts as not online.
				return context.terminal().master().statusReel(serviceId).lastShotOf("online").state.equals(State.On);
			} catch (MasterDatamart.ReelNotAvailableException e) {
				return false;
			}
		}

		private QueryAssertion assertion(String statement, String serviceId, String hash) {
			return new QueryAssertion(ss(), context.hostName() + "-" + hash).query(statement).hash(hash).container(serviceId).observer(context.observer());
		}

		private RdbmsStatement measurement(ResultSet result, String hash) throws SQLException {
			return new RdbmsStatement(context.hostName() + "|" + hash)
					.timeCPU(result.getDouble("total_cpu_time"))
					.timeElapsed(result.getDouble("total_time_elapsed"))
					.usageExecutions(result.getInt("execution_count"))
					.usageLogicalWrites(result.getInt("avg_logical_writes"))
					.usageLogicalReads(result.getInt("avg_logical_reads"));
		}
		private static String sha1(String statement) throws NoSuchAlgorithmException {
			final MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.reset();
			digest.update(statement.getBytes(StandardCharsets.UTF_8));
			// "%040x" left-pads the unsigned digest to 40 hex digits, restoring the leading zeros
			// that BigInteger drops.
			return String.format("%040x", new BigInteger(1, digest.digest()));
		}

		private String query() {
			try (InputStream s = getClass().getResourceAsStream("/sqlserver.stats.sql")) {
				return new String(s.readAllBytes());
			} catch (IOException e) {
				Logger.error(e);
				return "";
			}
		}

		private void loadDriver() {
			drivers.keySet().stream().filter(url::startsWith).findFirst().ifPresentOrElse(k -> {
				try {
					Class.forName(drivers.get(k));
				} catch (ClassNotFoundException e) {
					Logger.error(e);
				}
			}, () -> Logger.error("Driver not found"));
		}

		private String ss() {
			// Source-system prefix shared by the status and query-assertion events.
			return context.observer() + "." + context.hostName() + ".sqlserver";
		}
	}
}
