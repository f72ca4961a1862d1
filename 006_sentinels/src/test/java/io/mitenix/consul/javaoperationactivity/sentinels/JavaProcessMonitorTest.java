/*
 * Builds two runnable jars that only print ready and then sleep, starts a JVM on each, and passes
 * the operating system's java processes to the monitor. The monitor must report each JVM with its
 * group, artifact and version. One jar carries these coordinates in its manifest, the other in a
 * pom.properties file, which wins over the manifest title. Results are keyed by each report's
 * first pid, so the two started JVMs are found among any other java processes on the machine.
 */
package io.mitenix.consul.javaoperationactivity.sentinels;

import io.mitenix.consul.framework.Activity;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JavaProcessMonitorTest {
	@TempDir
	Path folder;

	@Test
	void reportsEachJvmWithTheCoordinatesOfItsJarFromManifestOrPomProperties() throws Exception {
		// Package, Implementation-Title and Implementation-Version give org.demo, manifest-app and
		// 1.0.3; the id is the host, a dot, then group:artifact.
		Process byManifest = start(jar("manifest.jar", Map.of("Package", "org.demo", "Implementation-Title", "manifest-app", "Implementation-Version", "1.0.3"), null));
		// The manifest title says ignored, yet the expected artifact is pom-app, so pom.properties
		// takes precedence.
		Process byPom = start(jar("pom.jar", Map.of("Implementation-Title", "ignored"), "groupId=org.demo\nartifactId=pom-app\nversion=2.1\n"));
		try {
			// Only processes named java are passed on, and other JVMs on the machine may be among
			// them.
			List<Activity.System.OSProcess> javas = new Activity.System().operatingSystem().processes().stream().filter(p -> p.name().equals("java")).toList();
			// toMap throws IllegalStateException if two reports share a first pid.
			Map<Integer, ApplicationJavaAssertion> apps = new JavaProcessMonitor("demo", "host", javas).extractInfo().stream()
					.collect(Collectors.toMap(a -> a.pids().get(0), Function.identity()));
			ApplicationJavaAssertion app = apps.get((int) byManifest.pid());
			assertEquals(List.of("host.org.demo:manifest-app", "org.demo", "manifest-app", "1.0.3"), List.of(app.id(), app.groupId(), app.artifactId(), app.version()));
			app = apps.get((int) byPom.pid());
			assertEquals(List.of("host.org.demo:pom-app", "org.demo", "pom-app", "2.1"), List.of(app.id(), app.groupId(), app.artifactId(), app.version()));
		} finally {
			// Killed in finally so a failed assertion does not leave JVMs sleeping for up to 60 s.
			byManifest.destroyForcibly();
			byPom.destroyForcibly();
		}
	}

	private Path jar(String name, Map<String, String> attributes, String pomProperties) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, Sleeper.class.getName());
		attributes.forEach((k, v) -> manifest.getMainAttributes().putValue(k, v));
		Path jar = folder.resolve(name);
		try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
			// Copies the compiled Sleeper class bytes into the jar under its binary-name path, so
			// the jar runs alone with -jar.
			add(out, Sleeper.class.getName().replace('.', '/') + ".class", Sleeper.class.getResourceAsStream("JavaProcessMonitorTest$Sleeper.class").readAllBytes());
			// pom.properties always goes under the org.demo/pom-app path, whatever its contents
			// say.
			if (pomProperties != null) add(out, "META-INF/maven/org.demo/pom-app/pom.properties", pomProperties.getBytes());
		}
		return jar;
	}

	private static void add(JarOutputStream out, String entry, byte[] bytes) throws Exception {
		out.putNextEntry(new JarEntry(entry));
		out.write(bytes);
		out.closeEntry();
	}

	private static Process start(Path jar) throws Exception {
		// Uses the java binary of the running JDK; the child's stderr goes to the test's own
		// stderr.
		Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-jar", jar.toString())
				.redirectError(ProcessBuilder.Redirect.INHERIT).start();
		// Blocks until the child prints ready, so its JVM is running before the monitor lists
		// processes.
		assertEquals("ready", new BufferedReader(new InputStreamReader(process.getInputStream())).readLine());
		return process;
	}

	public static class Sleeper {
		public static void main(String[] args) throws InterruptedException {
			System.out.println("ready");
			Thread.sleep(60_000);
		}
	}
}
