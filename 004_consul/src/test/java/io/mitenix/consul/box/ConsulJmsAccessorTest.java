/*
 * Publishes the Pinger classes as artifact io.test:Pinger:1.0 in a local repository, starts a box
 * on a broker URL from TestBox and talks to it through the accessor over one JMS session. Each
 * accessor call takes a callback, and reply passes a CompletableFuture's complete method as that
 * callback, waits for the answer and closes the consumer. The tests run in a fixed order because
 * they share state: pinger, deployed in the first, is used until the fourth retracts it. After all
 * tests, the systemd units created for both processes are stopped.
 */
package io.mitenix.consul.box;

import io.mitenix.consul.box.schemas.DeployResult;
import io.mitenix.consul.box.schemas.Operation;
import io.mitenix.consul.box.schemas.OperationResult;
import io.mitenix.consul.box.schemas.ProcessLog;
import io.mitenix.consul.box.schemas.ProcessSchema;
import io.mitenix.consul.box.schemas.ProcessStatus;
import io.mitenix.consul.box.schemas.ServerStatus;
import io.mitenix.consul.box.service.Pinger;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.jms.Connection;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

// Every call of the client against a box started on an embedded broker. Runs with stubs/bin first on PATH (see the pom).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsulJmsAccessorTest {
	/**
	 * home is wiped before the run; repository is the folder handed to deployments as a file URL.
	 */
	static final File home = new File("target/box").getAbsoluteFile(), repository = new File(home, "repository");
	static ConsulBox box;
	static ConsulJmsAccessor accessor;

	@BeforeAll
	static void start() throws Exception {
		FileUtils.deleteQuietly(home);
		// Konos and its interface go into the artifact with Pinger so the deployed process can
		// register its bean.
		TestBox.publish(repository, "Pinger", "", Pinger.class, Pinger.Konos.class, Pinger.KonosMBean.class);
		String url = TestBox.datahub();
		box = TestBox.box(home, url);
		Connection connection = new ActiveMQConnectionFactory(url).createConnection();
		// A JMS connection delivers no messages until it is started, so replies would never reach
		// the accessor's consumers without this.
		connection.start();
		// Non-transacted session with automatic acknowledgement; the accessor addresses the box by
		// its server id.
		accessor = new ConsulJmsAccessor(connection.createSession(false, Session.AUTO_ACKNOWLEDGE), box.serverId());
	}

	@Test
	@Order(1)
	void deploysAndAnswersServerStatusProcessStatusLogAndParameter() throws Exception {
		ProcessSchema schema = new ProcessSchema().id("pinger").artifact("io.test:Pinger:1.0").mainClass(Pinger.class.getName())
				.parameterList(List.of(new ProcessSchema.Parameter().name("greeting").value("hi")))
				.artifactoryList(List.of(new ProcessSchema.Artifactory().id("local").url(repository.toURI().toString())));
		DeployResult deployed = reply(r -> accessor.deploy(schema, r::complete));
		assertTrue(deployed.success(), deployed.remarks());
		assertTrue(deployed.managementPort() > 0);
		ProcessStatus status = reply(r -> accessor.processStatus("pinger", r::complete));
		assertTrue(status.running());
		// The first ping may not be logged yet right after deploy, so await polls. The line
		// contains greeting=hi, which shows each parameter reaches main as a name=value argument.
		ProcessLog log = await(r -> accessor.processLog("pinger", r::complete), l -> l.value().contains("ping 0 greeting=hi"));
		assertNotNull(log.ts());
		Boolean parameter = reply(r -> accessor.parameter("pinger", "greeting", "bye", r::complete));
		assertTrue(parameter);
		ServerStatus server = reply(r -> accessor.status(r::complete));
		assertEquals(box.serverId(), server.id());
		assertNotNull(server.ts());
	}

	@Test
	@Order(2)
	void listsAndInvokesTheOperationsOfTheProcess() throws Exception {
		// The operations come from Pinger's Konos bean and may appear late, so await polls until
		// the list is not empty; echo must be first.
		List<Operation> operations = await(r -> accessor.processOperations("pinger", r::complete), o -> !o.isEmpty());
		assertEquals("echo", operations.get(0).name());
		// echo returns its text, so the result's remarks must be exactly hello.
		OperationResult result = reply(r -> accessor.processOperation("pinger", new Operation().name("echo").parameters(List.of("hello")), r::complete));
		assertEquals("hello", result.remarks());
	}

	@Test
	@Order(3)
	void debugsOnTheGivenPort() throws Exception {
		int port;
		// Binding port 0 and closing the socket yields a port that should be free for the debug
		// agent.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Boolean debugged = reply(r -> accessor.debugProcess("pinger", port, r::complete));
		assertTrue(debugged);
		ProcessStatus status = reply(r -> accessor.processStatus("pinger", r::complete));
		assertEquals(port, status.debugPort());
		// Tries to connect up to 101 times, 200 ms apart, until the debug port accepts, and
		// rethrows the last failure.
		for (int i = 0; ; i++)
			try (Socket socket = new Socket("localhost", port)) {
				break;
			} catch (IOException e) {
				if (i == 100) throw e;
				Thread.sleep(200);
			}
	}

	@Test
	@Order(4)
	void stopsStartsRestartsDebugsResetsAndRetracts() throws Exception {
		// All six calls must answer true in this order; retract comes last and removes pinger from
		// the box's graph.
		for (Call<Boolean> call : List.<Call<Boolean>>of(r -> accessor.stopProcess("pinger", r::complete), r -> accessor.startProcess("pinger", r::complete),
				r -> accessor.restartProcess("pinger", r::complete), r -> accessor.debugProcess("pinger", 5005, r::complete),
				r -> accessor.resetProcess("pinger", r::complete), r -> accessor.retract("pinger", r::complete)))
			assertTrue(reply(call));
		assertTrue(box.graph().processList().isEmpty());
		// Starting a process that no longer exists answers false instead of failing.
		Boolean started = reply(r -> accessor.startProcess("pinger", r::complete));
		assertFalse(started);
	}

	@Test
	@Order(5)
	void runsTheJarOfAnArtifactDeployedWithoutMainClass() throws Exception {
		// No main class is given, so the box must run the jar itself, and the log check shows the
		// parameter still reached main.
		ProcessSchema schema = new ProcessSchema().id("beeper").artifact("io.test:Pinger:1.0").parameterList(List.of(new ProcessSchema.Parameter().name("who").value("carol")))
				.artifactoryList(List.of(new ProcessSchema.Artifactory().id("local").url(repository.toURI().toString())));
		DeployResult deployed = reply(r -> accessor.deploy(schema, r::complete));
		assertTrue(deployed.success(), deployed.remarks());
		await(r -> accessor.processLog("beeper", r::complete), (ProcessLog l) -> l.value().contains("ping 0 who=carol"));
		Boolean retracted = reply(r -> accessor.retract("beeper", r::complete));
		assertTrue(retracted);
	}

	@Test
	@Order(6)
	void rebootsAndUpgradesTheServer() throws Exception {
		// STUB_CALLS names the file where the stub commands record their calls; deleting it first
		// leaves only this test's lines.
		new File(System.getenv("STUB_CALLS")).delete();
		Boolean rebooted = reply(r -> accessor.reboot(r::complete)), upgraded = reply(r -> accessor.upgrade(r::complete));
		assertTrue(rebooted && upgraded);
		// reboot is recorded with no arguments, only a trailing space, and upgrade as dnf -y
		// upgrade.
		assertEquals(List.of("reboot ", "dnf -y upgrade"), Files.readAllLines(new File(System.getenv("STUB_CALLS")).toPath()));
	}

	@AfterAll
	static void stop() throws Exception {
		// Units are named after the user and the process, and each stop waits at most 15 s so the
		// deployed JVMs do not outlive the run.
		for (String process : List.of("pinger", "beeper"))
			new ProcessBuilder("systemctl", "stop", System.getProperty("user.name") + "-" + process).start().waitFor(15, TimeUnit.SECONDS);
	}

	/**
	 * Sends one request, hands the future to the accessor as its reply callback and returns the
	 * consumer that waits for the answer.
	 */
	interface Call<T> {
		MessageConsumer send(CompletableFuture<T> reply) throws JMSException;
	}

	/**
	 * Waits at most 120 s; the finally block closes the consumer even after a timeout or failure.
	 */
	private static <T> T reply(Call<T> call) throws Exception {
		CompletableFuture<T> reply = new CompletableFuture<>();
		MessageConsumer consumer = call.send(reply);
		try {
			return reply.get(120, TimeUnit.SECONDS);
		} finally {
			consumer.close();
		}
	}

	/**
	 * Repeats the call up to 100 more times, 200 ms apart. If the condition never holds, the final
	 * assertion fails and shows the last reply.
	 */
	private static <T> T await(Call<T> call, Predicate<T> condition) throws Exception {
		T reply = reply(call);
		for (int i = 0; i < 100 && !condition.test(reply); i++) {
			Thread.sleep(200);
			reply = reply(call);
		}
		assertTrue(condition.test(reply), String.valueOf(reply));
		return reply;
	}
}
