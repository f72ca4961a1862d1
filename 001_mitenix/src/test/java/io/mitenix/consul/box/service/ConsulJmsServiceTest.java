/*
 * Runs a ConsulBox inside this JVM on an embedded broker and sends it request and reply messages
 * over JMS, checking the text of each reply. Setup publishes two artifacts to a file-based Maven
 * repository for deploys to resolve. The ordered tests share the box and the pinger deployed in
 * test 1. Test 5 retracts the pinger and test 7 stops the box, so neither can move earlier.
 */
package io.mitenix.consul.box.service;

import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.cesar.datahub.events.Deploy;
import io.mitenix.cesar.datahub.events.DeployResult;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.TestBox;
import io.mitenix.consul.model.Process;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import javax.jms.Connection;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static org.junit.jupiter.api.Assertions.*;

// Requests through the box's queue, as the datahub sends them. Runs with stubs/bin first on PATH (see the pom).
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ConsulJmsServiceTest {
	/**
	 * home, the repository and Pinger's applications folder all sit under target/requests, which
	 * setup wipes first.
	 */
	static final File home = new File("target/requests").getAbsoluteFile(), repository = new File(home, "repository"), apps = new File(home, "applications/Pinger");
	static final String unit = System.getProperty("user.name") + "-pinger";
	static Connection connection;
	static ConsulBox box;

	@BeforeAll
	static void start() throws Exception {
		FileUtils.deleteQuietly(home);
		// Pinger's pom names PingerLib as a dependency and Konos is only in PingerLib, so a deploy
		// must fetch both jars; test 1 checks both arrive.
		TestBox.publish(repository, "Pinger", "<dependencies><dependency><groupId>io.test</groupId><artifactId>PingerLib</artifactId><version>1.0</version></dependency></dependencies>", Pinger.class, Pinger.KonosMBean.class);
		TestBox.publish(repository, "PingerLib", "", Pinger.Konos.class);
		String url = TestBox.datahub();
		connection = new ActiveMQConnectionFactory(url).createConnection();
		connection.start();
		box = TestBox.box(home, url);
	}

	@Test
	@Order(1)
	void deploysFromTheRepositoryAndAnswersStatusProcessStatusAndLog() throws Exception {
		// A version absent from the repository fails the deploy, and the remarks name the missing
		// coordinate with its jar type.
		DeployResult missing = new DeployResult(message(request("deploy", deploy().artifact("io.test:Pinger:9.9").toMessage().toString())));
		assertFalse(missing.success());
		assertTrue(missing.remarks().contains("io.test:Pinger:jar:9.9"), missing.remarks());
		DeployResult result = new DeployResult(message(request("deploy", deploy().toMessage().toString())));
		assertTrue(result.success(), result.remarks());
		assertTrue(result.managementPort() > 0 && result.debugPort() > 0);
		// classpathPrefix "lib" puts the dependency in a lib folder beside the main jar.
		assertTrue(new File(apps, "Pinger-1.0.jar").exists() && new File(apps, "lib/PingerLib-1.0.jar").exists());
		assertEquals("true", message(pinger("processStatus")).get("running").asString());
		await("processLog", m -> m.get("value").asString().contains("ping 0 greeting=hi"));
		Message status = message(request("status", ""));
		assertEquals("ServerStatus", status.type());
		assertEquals(box.serverId(), status.get("serverId").asString());
	}

	@Test
	@Order(2)
	void stopsStartsRestartsAndDebugs() throws Exception {
		assertEquals("true", pinger("stop"));
		assertEquals("false", message(pinger("processStatus")).get("running").asString());
		assertEquals(Process.Status.Stopped, box.graph().process(0).status());
		assertEquals("true", pinger("start"));
		assertEquals("true", pinger("restart"));
		assertEquals("true", message(pinger("processStatus")).get("running").asString());
		assertEquals("true", pinger("debug"));
		// After debug, the status reports the debug port the graph holds for the process.
		assertEquals(box.graph().process(0).debugPort(), message(pinger("processStatus")).get("debugPort").asInteger());
		// A process id the box does not know answers false rather than failing.
		assertEquals("false", request("start", "[Request]\nprocessId:unknown"));
	}

	@Test
	@Order(3)
	void setsAParameterThatTheNextStartPasses() throws Exception {
		assertEquals("true", request("parameter", "[Request]\nprocessId:pinger\nname:greeting\nvalue:bye"));
		// The restart starts the process with the updated parameter, which its later log lines
		// show.
		assertEquals("true", pinger("restart"));
		await("processLog", m -> m.get("value").asString().contains("greeting=bye"));
	}

	@Test
	@Order(4)
	void listsAndInvokesTheOperationsOfTheProcessJmxBean() throws Exception {
		// The first Operation component of the reply is sent back as the request body once its
		// parameters field is set, and the reply is the echoed text.
		Message operation = await("processOperations", m -> !m.components("Operation").isEmpty()).components("Operation").get(0);
		assertEquals("echo", operation.get("name").asString());
		assertEquals("pinger", operation.get("processId").asString());
		operation.set("parameters", "hello");
		assertEquals("hello", request("processOperation", operation.toString()));
	}

	@Test
	@Order(5)
	void resetsAndRetracts() throws Exception {
		File workspace = new File(home, "workspace/Pinger");
		workspace.mkdirs();
		// workspace/Pinger is made here so the reset has a folder to remove.
		assertEquals("true", pinger("reset"));
		assertFalse(workspace.exists());
		assertEquals(1, workspace.getParentFile().list().length);
		assertEquals("true", pinger("retract"));
		assertFalse(apps.exists());
		assertTrue(box.graph().processList().isEmpty());
	}

	@Test
	@Order(6)
	void rebootsUpgradesAndAnswersUnknownRequests() throws Exception {
		// STUB_CALLS names the file whose lines record the reboot and dnf commands run; it is
		// deleted first so only this test's calls are compared.
		File calls = new File(System.getenv("STUB_CALLS"));
		calls.delete();
		assertEquals("true", request("reboot", ""));
		assertEquals("true", request("upgrade", ""));
		assertEquals(List.of("reboot ", "dnf -y upgrade"), Files.readAllLines(calls.toPath()));
		assertEquals("operation not found", request("shutdown", ""));
	}

	@Test
	@Order(7)
	void refusesADeployWhileShuttingDown() throws Exception {
		// Once stopped, the box refuses new deploys with a fixed remark, so this test has to run
		// last.
		box.stop();
		DeployResult result = new DeployResult(message(request("deploy", deploy().toMessage().toString())));
		assertFalse(result.success());
		assertEquals("Deploy not processed. Consul is shutting down...", result.remarks());
	}

	@AfterAll
	static void stop() throws Exception {
		new ProcessBuilder("systemctl", "stop", unit).start().waitFor(15, TimeUnit.SECONDS);
	}

	private static Deploy deploy() {
		Deploy deploy = new Deploy().id("pinger").artifact("io.test:Pinger:1.0").classpathPrefix("lib").mainClass(Pinger.class.getName());
		// The repository is given as a file: URI, so resolution reads the folder built in setup.
		deploy.artifactoryList().add(new Deploy.Artifactory().id("local").url(repository.toURI().toString()));
		deploy.parameterList().add(new Deploy.Parameter().name("greeting").value("hi"));
		return deploy;
	}

	private static String request(String request, String body) throws Exception {
		Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
		try {
			TextMessage message = session.createTextMessage(body);
			// The request property names the operation; the body carries its arguments as message
			// text.
			message.setStringProperty("request", request);
			// A temporary queue receives the reply, as the box answers to the JMSReplyTo
			// destination.
			message.setJMSReplyTo(session.createTemporaryQueue());
			session.createProducer(session.createQueue("service.consul." + box.serverId() + ".request")).send(message);
			return ((TextMessage) session.createConsumer(message.getJMSReplyTo()).receive(120_000)).getText();
		} finally {
			session.close();
		}
	}

	private static String pinger(String request) throws Exception {
		return request(request, "[Request]\nprocessId:pinger");
	}

	private static Message message(String text) {
		return new MessageReader(text).next();
	}

	private static Message await(String request, Predicate<Message> condition) throws Exception {
		Message reply = null;
		// Sends up to 100 requests, sleeping 200 ms before each one after the first, and stops at
		// the first reply the condition accepts.
		for (int i = 0; i < 100 && (reply == null || !condition.test(reply)); i++) {
			if (reply != null) Thread.sleep(200);
			reply = message(pinger(request));
		}
		// If the attempts run out, the last reply's text goes into the failure message.
		assertTrue(condition.test(reply), reply.toString());
		return reply;
	}
}
