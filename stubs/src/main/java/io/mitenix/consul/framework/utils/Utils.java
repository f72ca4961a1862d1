// Stand-in for the activity host's utilities (not available): Maven coordinates of a jar, the host's version, sizes in MB.
package io.mitenix.consul.framework.utils;

import io.mitenix.consul.framework.Activity;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class Utils {

	public static long inMb(long bytes) {
		return bytes / (1024 * 1024);
	}

	public static String currentVersion() {
		String version = Utils.class.getPackage().getImplementationVersion();
		return version == null ? "1.0.0" : version;
	}

	/**
	 * From the jar's manifest (Package, Implementation-Title, Implementation-Version) or else its Maven
	 * pom.properties; null when the jar has neither or cannot be read.
	 */
	public static Coors coors(Activity.System system, File mainArtifact) {
		try (JarFile jar = new JarFile(mainArtifact)) {
			Attributes attributes = jar.getManifest() == null ? new Attributes() : jar.getManifest().getMainAttributes();
			String groupId = attributes.getValue("Package"), artifactId = attributes.getValue("Implementation-Title"), version = attributes.getValue("Implementation-Version");
			if (groupId != null && artifactId != null && version != null) return new Coors(groupId, artifactId, version);
			JarEntry entry = jar.stream().filter(e -> e.getName().endsWith("/pom.properties")).findFirst().orElse(null);
			if (entry == null) return null;
			Properties pom = new Properties();
			pom.load(jar.getInputStream(entry));
			return new Coors(pom.getProperty("groupId"), pom.getProperty("artifactId"), pom.getProperty("version"));
		} catch (IOException e) {
			return null;
		}
	}

	public record Coors(String groupId, String artifactId, String version) {
		public String name() {
			return groupId + ":" + artifactId;
		}
	}
}
