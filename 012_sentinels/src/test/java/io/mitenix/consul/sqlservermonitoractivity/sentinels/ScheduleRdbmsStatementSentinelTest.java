/*
 * Tests the SQL Server statement sentinel against an in-memory H2 database in MSSQLServer mode.
 * Before each test the database gets a query_stats table with three rows, one of them the
 * sentinel's own statistics query read from resources. The sentinel runs either hosted and
 * scheduled through ActivityHost.TriggerActivity, or directly through RDBMSMonitor.execute with a
 * store in the temporary folder.
 */
package io.mitenix.consul.sqlservermonitoractivity.sentinels;

import io.mitenix.alexandria.event.Event;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.stubs.ActivityHost;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ScheduleRdbmsStatementSentinelTest {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive between connections, so the seeded
	 * table is still there when the sentinel connects.
	 */
	private static final String URL = "jdbc:h2:mem:stats;MODE=MSSQLServer;IGNORE_UNKNOWN_SETTINGS=TRUE;database=stats;DB_CLOSE_DELAY=-1";
	@TempDir
	Path folder;
	private final List<Event> published = new CopyOnWriteArrayList<>();

	@BeforeEach
	void seed() throws Exception {
		// The sentinel's own query is seeded as well; the results show only two statements, so it
		// is left out.
		String ownQuery = new String(getClass().getResourceAsStream("/sqlserver.stats.sql").readAllBytes());
		try (Connection connection = DriverManager.getConnection(URL)) {
			connection.createStatement().execute("DROP TABLE IF EXISTS query_stats; CREATE TABLE query_stats(statement_text VARCHAR(1000), total_cpu_time FLOAT, " +
					"total_time_elapsed FLOAT, execution_count INT, avg_logical_writes INT, avg_logical_reads INT, avg_physical_reads INT)");
			// All rows share the same numbers; logical reads (6) differ from physical reads (5),
			// so the logical-reads test can tell the columns apart.
			PreparedStatement insert = connection.prepareStatement("INSERT INTO query_stats VALUES (?, 1.5, 2.5, 3, 4, 6, 5)");
			for (String statement : List.of("SELECT * FROM orders", "UPDATE orders SET paid = 1", ownQuery)) {
				insert.setString(1, statement);
				insert.executeUpdate();
			}
		}
	}

	@Test
	void firstRunAssertsTheServiceAndItsStatementsAndReportsOnlineWithMeasurements() throws Exception {
		Activity host = new ActivityHost.TriggerActivity(ScheduleRdbmsStatementSentinel.class);
		host.configure(context(URL), new Activity.Store(folder.toFile(), host.id()));
		host.onStart();
		try {
			// Polls every 50 ms for up to 10 seconds until six events arrive; onStop runs even if
			// the wait fails.
			for (long end = System.currentTimeMillis() + 10_000; types().size() < 6 && System.currentTimeMillis() < end; ) Thread.sleep(50);
		} finally {
			host.onStop();
		}
		assertEquals(List.of("ServiceAssertion", "QueryAssertion", "QueryAssertion", "Status", "RdbmsStatement", "RdbmsStatement"), types());
		// The service id is built from the JDBC URL without its jdbc: prefix and settings,
		// followed by the database name.
		assertEquals("h2:mem:stats-stats", published.get(0).toMessage().get("id").asString());
		assertEquals("SELECT * FROM orders", published.get(1).toMessage().get("query").asString());
		assertEquals("online", published.get(3).toMessage().get("signals").asString());
		assertEquals(3, published.get(4).toMessage().get("usageExecutions").asInteger());
	}

	@Test
	void secondRunAssertsNothingNew() throws Exception {
		Activity.Context context = context(URL);
		Activity.Store store = new Activity.Store(folder.toFile(), "sql");
		new ScheduleRdbmsStatementSentinel.RDBMSMonitor(context, store).execute();
		published.clear();
		// The same store is reused, so the second run publishes only the two measurements.
		new ScheduleRdbmsStatementSentinel.RDBMSMonitor(context, store).execute();
		assertEquals(List.of("RdbmsStatement", "RdbmsStatement"), types());
	}

	@Test
	void measurementReportsLogicalReadsFromTheirOwnColumn() throws Exception {
		new ScheduleRdbmsStatementSentinel.RDBMSMonitor(context(URL), new Activity.Store(folder.toFile(), "sql")).execute();
		assertEquals(List.of(6, 6), published.stream().filter(e -> e.toMessage().type().equals("RdbmsStatement")).map(e -> e.toMessage().get("usageLogicalReads").asInteger()).toList());
	}

	@Test
	void wrongUrlReportsOffline() throws Exception {
		// IFEXISTS=TRUE stops H2 from creating the missing database, so the connection fails; the
		// service is still asserted, and then reported offline.
		new ScheduleRdbmsStatementSentinel.RDBMSMonitor(context(URL.replace("mem:stats", "mem:missing;IFEXISTS=TRUE")), new Activity.Store(folder.toFile(), "sql")).execute();
		assertEquals(List.of("ServiceAssertion", "Status"), types());
		assertEquals("offline", published.get(1).toMessage().get("signals").asString());
	}

	private Activity.Context context(String url) throws Exception {
		Terminal terminal = new Terminal(new MasterDatamart(null), published::add, (queue, text) -> {});
		return new Activity.Context(Map.of("url", url), "demo", "host", "demo.host", null, terminal);
	}

	private List<String> types() {
		return published.stream().map(e -> e.toMessage().type()).toList();
	}
}
