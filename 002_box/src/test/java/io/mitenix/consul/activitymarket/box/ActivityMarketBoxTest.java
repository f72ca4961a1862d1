/*
 * Serves a temporary folder as a Maven-style repository over HTTP and sets the mitenix.releases
 * property to that server before starting the box on a free port. This lets each test call the
 * box's HTTP API and compare the JSON it returns. The repository holds two container versions, one
 * activity-market version and two logging-activity versions. Only logging-activity 1.0 has a jar,
 * and that jar contains an activity.xml descriptor. Two tests instead call ManifestReader directly
 * on XML strings.
 */
package io.mitenix.consul.activitymarket.box;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import io.mitenix.stubs.MavenRepositoryServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ActivityMarketBoxTest {
	@TempDir
	static Path repository;
	static HttpServer server;
	static ActivityMarketBox box;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		File consul = repository.resolve("io/mitenix/consul").toFile();
		// Empty version folders are enough for a version to be listed: 1.1 and 1.2 are exactly
		// what listsContainerVersions expects.
		new File(consul, "container/1.1").mkdirs();
		new File(consul, "container/1.2").mkdirs();
		// activity-market exists in the repository but is absent from the api/activities answer,
		// so that listing leaves it out.
		new File(consul, "activity-market/1.0").mkdirs();
		// 0.9 has no jar yet is still listed as a logging-activity version.
		new File(consul, "logging-activity/0.9").mkdirs();
		File jar = new File(consul, "logging-activity/1.0/logging-activity-1.0.jar");
		jar.getParentFile().mkdirs();
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			out.putNextEntry(new ZipEntry("activity.xml"));
			// The parameter has type tsv with columns host,port; the expected JSON turns these
			// into tsvColumns and also tsvEditableColumns with the same two columns.
			out.write(("<activity><name>logging-activity</name><description>Ships logs</description>" +
					"<container><minVersion>1.0</minVersion><maxVersion>2.0</maxVersion></container>" +
					"<parameters><parameter type=\"tsv\" columns=\"host,port\" required=\"true\">hosts</parameter></parameters>" +
					"<service><endpoint><name>status</name><response type=\"json\" description=\"state\"/></endpoint></service></activity>").getBytes());
		}
		// Port 0 lets the server pick a free port, which is read back from its address to build
		// the releases URL.
		server = MavenRepositoryServer.start(repository.toFile(), 0);
		System.setProperty("mitenix.releases", "http://localhost:" + server.getAddress().getPort());
		// Opening and closing a socket on port 0 yields a port that is free at that moment, which
		// the box is then told to use.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		box = (ActivityMarketBox) new ActivityMarketBox(new String[]{"port=" + port}).start();
	}

	@AfterAll
	static void stop() {
		box.stop();
		server.stop(0);
	}

	@Test
	void listsActivitiesWithVersions() throws Exception {
		assertEquals("[{\"name\":\"logging-activity\",\"versions\":[\"0.9\",\"1.0\"]}]", get("api/activities").toString());
	}

	@Test
	void listsContainerVersions() throws Exception {
		assertEquals("[\"1.1\",\"1.2\"]", get("api/container/versions").toString());
	}

	@Test
	void givesContainerUrl() throws Exception {
		JsonObject container = get("api/container/1.2").getAsJsonObject();
		// The URL is the releases property, then the group path, the version folder and
		// container-1.2.jar.
		assertEquals(System.getProperty("mitenix.releases") + "/io/mitenix/consul/container/1.2/container-1.2.jar", container.get("url").getAsString());
	}

	@Test
	void readsActivityManifestFromJarThenFromCache() throws Exception {
		// The id joins the group io.mitenix.consul, the activity name and the version with colons.
		JsonObject activity = get("api/activity/logging-activity/1.0").getAsJsonObject();
		assertEquals("io.mitenix.consul:logging-activity:1.0", activity.get("id").getAsString());
		JsonObject manifest = activity.getAsJsonObject("manifest");
		assertEquals("2.0", manifest.getAsJsonObject("container").get("maxVersion").getAsString());
		assertEquals("{\"name\":\"hosts\",\"isRequired\":true,\"type\":\"tsv\",\"tsvColumns\":[\"host\",\"port\"],\"tsvEditableColumns\":[\"host\",\"port\"]}", manifest.getAsJsonArray("parameters").get(0).toString());
		assertEquals("json", manifest.getAsJsonObject("service").getAsJsonArray("endpointList").get(0).getAsJsonObject().getAsJsonObject("response").get("type").getAsString());
		// Once the jar is deleted the same request must still return an equal answer, so the
		// manifest was kept after the first read.
		Files.delete(repository.resolve("io/mitenix/consul/logging-activity/1.0/logging-activity-1.0.jar"));
		assertEquals(activity, get("api/activity/logging-activity/1.0"));
	}

	@Test
	void answersNullForMissingActivity() throws Exception {
		// A version with no folder yields JSON null with status 200, not an error status.
		assertEquals("null", get("api/activity/logging-activity/7.0").toString());
	}

	@Test
	void readsManifestThatBeginsWithAComment() {
		// A leading XML comment must not stop the reader from finding the activity root element.
		assertEquals("logging-activity", new Gson().toJsonTree(ManifestReader.of("<!-- logs --><activity><name>logging-activity</name></activity>")).getAsJsonObject().get("name").getAsString());
	}

	@Test
	void keepsEndpointParametersOutOfTheActivityParameters() {
		JsonObject manifest = new Gson().toJsonTree(ManifestReader.of("<activity><name>tagger</name><service><endpoint><name>tag</name>" +
				"<parameters><parameter type=\"string\">tag</parameter></parameters></endpoint></service></activity>")).getAsJsonObject();
		// Parameters nested under an endpoint must not be collected into the manifest's own
		// parameters, which stay an empty list.
		assertEquals("[]", manifest.get("parameters").toString());
	}

	private static JsonElement get(String path) throws Exception {
		HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/" + path)).build(), HttpResponse.BodyHandlers.ofString());
		// Every request is checked for status 200 before parsing, so each test also checks that
		// the API answered successfully.
		assertEquals(200, response.statusCode());
		return JsonParser.parseString(response.body());
	}
}
