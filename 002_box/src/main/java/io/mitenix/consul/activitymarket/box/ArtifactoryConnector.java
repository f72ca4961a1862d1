/*
 * Queries a Maven-style release repository over HTTP for consul activities and container builds:
 * it lists activity folders from the directory page, reads versions from maven-metadata.xml files,
 * builds jar URLs, and for an activity opens the jar to parse its activity.xml manifest. connect
 * opens a stream with short timeouts and read drains it into a buffer. A failed connection gives
 * null, which read turns into an empty buffer, so the listing methods end with an empty list.
 * ArtifactoryChecker separately probes whether a URL answers.
 */
package io.mitenix.consul.activitymarket.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.activitymarket.box.schemas.Activity;
import io.mitenix.consul.activitymarket.box.schemas.Container;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;
import java.util.stream.Collectors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * Builds repository URLs from MITENIX_RELEASES and CONSUL_PREFIX. Failures yield an empty list or
 * null rather than an exception.
 */
public class ArtifactoryConnector {
	/**
	 * The mitenix.releases system property replaces the default base URL; it is read once, when
	 * the class loads.
	 */
	public static final String MITENIX_RELEASES = System.getProperty("mitenix.releases", "https://artifactory.example/artifactory/releases");
	/**
	 * The leading and trailing slashes let it sit between the base URL and a relative path; id
	 * also depends on its exact form.
	 */
	public static final String CONSUL_PREFIX = "/io/mitenix/consul/";

	/**
	 * Any error, including a malformed URL, is logged and turns into an empty list.
	 */
	public List<String> activities() {
		try {
			final URL url = new URL(MITENIX_RELEASES + CONSUL_PREFIX);
			return readActivities(read(connect(url)).toString().split("\n"));
		} catch (Throwable e) {
			Logger.error(e);
			return Collections.emptyList();
		}
	}

	public List<String> containerVersions() {
		try {
			final URL url = new URL(MITENIX_RELEASES + CONSUL_PREFIX + "container/" + "maven-metadata.xml");
			return extractVersions(read(connect(url)).toString());
		} catch (Throwable e) {
			return Collections.emptyList();
		}
	}

	/**
	 * Only builds the jar URL from the version; nothing is fetched, so it cannot tell whether the
	 * jar exists. For version 1.2 the path ends in container/1.2/container-1.2.jar.
	 */
	public Container container(String version) {
		try {
			return new Container().version(version)
					.url(new URL(MITENIX_RELEASES + CONSUL_PREFIX + "container/" + version + "/container-" + version + ".jar").toString());
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}

	public List<String> activityVersions(String activity) {
		try {
			final URL url = new URI(MITENIX_RELEASES + CONSUL_PREFIX + coors2Path(activity) + "/maven-metadata.xml").toURL();
			return extractVersions(read(connect(url)).toString());
		} catch (Throwable e) {
			return Collections.emptyList();
		}
	}

	/**
	 * The name is turned into a folder path by coors2Path but used unchanged in the jar file name.
	 * The jar is opened with openStream rather than connect, so the two-second timeouts are not
	 * set. A jar without activity.xml still yields an Activity, with a null manifest.
	 */
	public Activity activity(String name, String version) {
		try {
			final URL url = new URI(MITENIX_RELEASES + CONSUL_PREFIX + coors2Path(name) + "/" + version + "/" + name + "-" + version + ".jar").toURL();
			final Activity.Manifest manifest = loadManifest(url.openStream());
			return new Activity().manifest(manifest).id(id(name, version)).version(version).url(url.toString());
		} catch (IOException | URISyntaxException e) {
			Logger.error(e);
			return null;
		}
	}

	private static String id(String name, String version) {
		// "/io/mitenix/consul/" becomes ".io.mitenix.consul.", and substring(1, 18) trims that to
		// "io.mitenix.consul". The id is then "io.mitenix.consul:name:version".
		return CONSUL_PREFIX.replace("/", ".").substring(1, CONSUL_PREFIX.length() - 1) + ":" + name + ":" + version;
	}

	private Activity.Manifest loadManifest(InputStream is) {
		// Listing is as a resource closes the caller's stream as well as the jar wrapper.
		try (is; JarInputStream jar = new JarInputStream(is)) {
			JarEntry entry;
			// advance the stream to the activity.xml entry
			while ((entry = (JarEntry) jar.getNextEntry()) != null && !entry.getName().equalsIgnoreCase("activity.xml")) ;
			if (entry == null || !entry.getName().equals("activity.xml")) return null;
			// readAllBytes stops at the end of the current jar entry, so only the content of
			// activity.xml is read.
			return ManifestReader.of(new String(jar.readAllBytes()));
		} catch (IOException e) {
			Logger.error(e);
			return null;
		}
	}

	// extracts the activity folder names from the repository's HTML directory listing
	private List<String> readActivities(String[] lines) {
		// For a line such as <a href="foo-activity/">foo-activity/</a>, cutting up to the first >
		// gives foo-activity/</a>, and cutting from one before the last < drops the trailing
		// slash, giving foo-activity. Lines naming activity-market are skipped first.
		return Arrays.stream(lines).filter(l -> !l.contains("activity-market"))
				.filter(l -> l.contains("activity"))
				.map(l -> l.substring(l.indexOf(">") + 1))
				.map(l -> l.substring(0, l.lastIndexOf("<") - 1))
				.toList();
	}

	private List<String> extractVersions(String metadata) {
		if (!metadata.contains("<versions>")) return Collections.emptyList();
		// Skips the tag plus one following character, typically the newline. For
		// <versions>\n<version>1.0</version>\n<version>1.1</version>\n</versions> the remaining
		// steps give 1.0 and 1.1.
		metadata = metadata.substring(metadata.indexOf("<versions>")).substring("<versions>".length() + 1);
		metadata = metadata.substring(0, metadata.indexOf("</versions>"));
		metadata = metadata.replace("<version>", "").replace("</version>", "");
		return Arrays.stream(metadata.trim().split("\n")).map(String::trim).collect(Collectors.toList());
	}

	private static String coors2Path(String coors) {
		// Dots also become slashes: "io.mitenix:foo" gives "io/mitenix/foo".
		return coors.replace(":", "/").replace(".", "/");
	}

	/**
	 * Any failure, including a timeout, gives null instead of throwing.
	 */
	private InputStream connect(URL url) {
		try {
			URLConnection connection = url.openConnection();
			connection.setConnectTimeout(2000);
			connection.setReadTimeout(2000);
			return connection.getInputStream();
		} catch (Throwable e) {
			return null;
		}
	}

	private ByteArrayOutputStream read(InputStream stream) throws Throwable {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// A null stream from a failed connect gives an empty buffer, so callers parse an empty
		// string.
		if (stream == null) return baos;
		try (InputStream is = stream) {
			byte[] byteChunk = new byte[4096];
			int n;
			while ((n = stream.read(byteChunk)) > 0) baos.write(byteChunk, 0, n);

		}
		return baos;
	}

	public static class ArtifactoryChecker {

		public static boolean isRunning(String url) {
			try (CloseableHttpClient client = HttpClientBuilder.create().build()) {
				HttpGet request = new HttpGet(url);
				request.addHeader("User-Agent", "User-Agent");
				HttpResponse response = client.execute(request);
				final int statusCode = response.getStatusLine().getStatusCode();
				// A 401 still counts as running, since a server that asks for credentials is
				// answering; any other status returns false.
				if ((statusCode >= 200 && statusCode < 300) || statusCode == 401) return true;
			} catch (IOException e) {
				Logger.error("No connection to: " + url);
			}
			Logger.error("No connection to: " + url);
			return false;
		}
	}
}
