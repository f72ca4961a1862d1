/*
 * Checks that a process built through the graph's create() factory survives a save and a fresh
 * load from a temporary store folder, that new processes start with default values, and that
 * clearing or deleting removes their stashes. Each test reopens the graph through load(), which
 * reads every .stash file in the store folder. Because of this, an assertion made after load()
 * sees only what save$, clear or delete$ wrote to disk, and none of the in-memory objects of the
 * earlier graph.
 */
package io.mitenix.consul.model;

import io.mitenix.magritte.framework.stores.InMemoryFileStore;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class ConsulGraphTest {
	/**
	 * JUnit gives each test its own empty folder, so the store starts with no stashes and tests
	 * cannot see each other's processes.
	 */
	@TempDir
	File home;

	@Test
	void savedProcessIsLoadedAgainWithAllItsValues() {
		// Builds one artifact with one artifactory, one parameter and a memory requirement, then
		// sets status, pid and a JVM parameter, and saves everything with a single save$ at the
		// end.
		Process process = load().create().process("billing", "/apps/billing", 9010);
		Process.Artifact artifact = process.create().artifact("org.acme", "billing-app", "1.2.0").mainClass("org.acme.Main");
		artifact.create().artifactory("https://repo.local/libs-snapshot", "acme", "deployer", "secret");
		process.create().parameter("port", "8080");
		process.create().requirements().minMemory(256);
		process.status(Process.Status.Stopped).pid(42).jvmParameters().add("-Xmx1g");
		process.save$();

		ConsulGraph graph = load();
		assertEquals(1, graph.processList().size());
		Process loaded = graph.process(0);
		// The creation time must come back unchanged, so it is stored and not recomputed on load.
		assertEquals(process.creationTime(), loaded.creationTime());
		assertEquals(List.of("billing", "/apps/billing", 9010, Process.Status.Stopped, 42, List.of("-Xmx1g")),
				List.of(loaded.identifier(), loaded.workspace(), loaded.managementPort(), loaded.status(), loaded.pid(), loaded.jvmParameters()));
		// With an artifact present, short name, log file and app directory follow the artifactId
		// billing-app, giving billing-app.log, and not the process identifier.
		assertEquals(List.of("billing-app", "billing-app.log", "billing-app"), List.of(loaded.shortName(), loaded.logFileName(), loaded.appDirectoryName()));
		Process.Artifact loadedArtifact = loaded.artifact();
		// The artifact identifier joins group, artifact and version with colons, and the classpath
		// prefix defaults to dependency.
		assertEquals(List.of("org.acme:billing-app:1.2.0", "org.acme.Main", "dependency"), List.of(loadedArtifact.identifier(), loadedArtifact.mainClass(), loadedArtifact.classpathPrefix()));
		Process.Artifact.Artifactory artifactory = loadedArtifact.artifactory(0);
		// snapshot is true here and false for the releases repository in the next test, so it
		// follows the repository URL given at creation.
		assertEquals(List.of("https://repo.local/libs-snapshot", "acme", "deployer", "secret", true), List.of(artifactory.url(), artifactory.mavenId(), artifactory.user(), artifactory.password(), artifactory.snapshot()));
		assertEquals(List.of("port", "8080"), List.of(loaded.parameter(0).name(), loaded.parameter(0).value()));
		assertEquals(256, loaded.requirements().minMemory());
	}

	@Test
	void newProcessGetsTheLanguageDefaults() {
		Process process = load().create().process("billing", "/apps/billing", 9010);
		assertNotNull(process.creationTime());
		// Before any artifact, the short name is the identifier and the log file is that name plus
		// .log.
		assertEquals(List.of(Process.Status.Running, false, "billing", "billing.log"), List.of(process.status(), process.deployed(), process.shortName(), process.logFileName()));
		Process.Artifact artifact = process.create().artifact("org.acme", "billing-app", "1.2.0");
		// Adding an artifact changes shortName on the same process object from billing to
		// billing-app.
		assertEquals(List.of("billing-app", "org.acme:billing-app:1.2.0"), List.of(process.shortName(), artifact.identifier()));
		assertFalse(artifact.create().artifactory("https://repo.local/releases", "acme", null, null).snapshot());
	}

	@Test
	void deletedProcessIsGoneFromDisk() {
		ConsulGraph graph = load();
		graph.create().process("billing", "/apps/billing", 9010).save$();
		graph.create().process("stock", "/apps/stock", 9011).save$();
		// clear() with a predicate removes the matching process, and the fresh load below shows
		// its stash is gone from disk without any separate save.
		graph.clear().process(p -> p.identifier().equals("billing"));
		assertEquals(1, graph.processList().size());
		assertEquals("stock", load().process(0).identifier());
		// delete$ on the last process leaves no stash, so a new load finds an empty list.
		graph.process(0).delete$();
		assertEquals(0, load().processList().size());
	}

	/** As box/Main: every .stash under <home>/store. */
	private ConsulGraph load() {
		File store = new File(home, "store");
		// list returns null while the store folder does not exist yet, as before the first save,
		// so load falls back to an empty array.
		String[] stashes = store.list((d, n) -> n.toLowerCase().endsWith(".stash"));
		return ConsulGraph.load(new InMemoryFileStore(store), stashes == null ? new String[0] : stashes);
	}
}
