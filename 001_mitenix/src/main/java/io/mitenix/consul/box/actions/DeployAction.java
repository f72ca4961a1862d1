/*
 * Deploys a process described by a Deploy event. process() rebuilds the graph entry from the
 * event. resolve() fetches the Maven artifact and its runtime dependencies through Aether, using
 * the artifact's repositories and credentials from the user's settings.xml. execute() lays the
 * files out in a fresh directory under the applications directory, gives them to the deploy user,
 * records the run file and starts the process. Any failure is logged, marks a built process
 * undeployed, and comes back as an unsuccessful DeployResult carrying the exception message.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cesar.datahub.events.Deploy;
import io.mitenix.cesar.datahub.events.DeployResult;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.MavenRepositories;
import io.mitenix.consul.box.ProcessFinder;
import io.mitenix.consul.box.Utils;
import io.mitenix.consul.model.Process;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.maven.repository.internal.MavenRepositorySystemUtils;
import org.apache.maven.settings.Server;
import org.apache.maven.settings.io.xpp3.SettingsXpp3Reader;
import org.eclipse.aether.DefaultRepositorySystemSession;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.Dependency;
import org.eclipse.aether.repository.LocalRepository;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.supplier.RepositorySystemSupplier;
import org.eclipse.aether.util.artifact.JavaScopes;
import org.eclipse.aether.util.filter.DependencyFilterUtils;

public class DeployAction {

	public ConsulBox box;
	public Deploy deploy;

	/** Replaces the process of that id, copies its artifact and dependencies into its run directory and starts it */
	public DeployResult execute() {
		Process process = null;
		try {
			// Any earlier process of this id is stopped and deleted before anything is fetched, so
			// a failed resolve leaves only the new entry, marked undeployed.
			process = process();
			List<File> files = resolve(process.artifact());
			File directory = new File(box.applicationsDirectory(), process.appDirectoryName());
			// The run directory is wiped so that files from an earlier deploy do not remain.
			FileUtils.deleteQuietly(directory);
			String prefix = process.artifact().classpathPrefix();
			// The main artifact, the first in the list, always goes to the directory root.
			// Dependencies go to the prefix subfolder when a classpath prefix is set, otherwise to
			// the root as well. For example, prefix lib puts app.jar at the root and its
			// dependencies under lib.
			for (File file : files) copy(file, file == files.get(0) || prefix == null ? directory : new File(directory, prefix));
			// Files.walk includes the directory itself, so it is re-owned too; try-with-resources
			// closes the stream.
			try (Stream<Path> paths = Files.walk(directory.toPath())) {
				paths.forEach(p -> Utils.changeOwner(p.toFile(), box.configuration().deployUser(), box.configuration().deployGroup()));
			}
			// The run file is the main artifact's copy inside the run directory.
			process.runFile(new File(directory, files.get(0).getName()).getAbsolutePath());
			// The process is marked deployed and saved before the start, so a failed start is
			// undone in the catch block.
			process.deployed(true).save$();
			// A refused start is turned into an exception so that it takes the same failure path.
			if (!box.processManager().start(process)) throw new Exception("Process " + process.identifier() + " could not be started");
			return new DeployResult().success(true).managementPort(process.managementPort()).debugPort(process.debugPort());
		} catch (Exception e) {
			Logger.error(e);
			// process is null only when process() itself threw.
			if (process != null) process.deployed(false).save$();
			return new DeployResult().success(false).remarks(e.getMessage());
		}
	}

	/** A process already deployed under that id is stopped and replaced, keeping its ports */
	private Process process() throws IOException {
		Process old = ProcessFinder.processFromIdentifier(box.graph(), deploy.id());
		// An existing process keeps its management and debug ports across redeploys; a new one
		// gets two free ports found now.
		int managementPort = old != null ? old.managementPort() : freePort(), debugPort = old != null ? old.debugPort() : freePort();
		if (old != null) {
			box.processManager().stop(old);
			old.delete$();
		}
		// Expects group:artifact:version, such as org.example:app:1.0; fewer than three parts
		// throws ArrayIndexOutOfBoundsException, which execute catches.
		String[] artifact = deploy.artifact().split(":");
		Process process = box.graph().create("processes").process(deploy.id(), box.configuration().applicationsWorkspace(), managementPort).debugPort(debugPort);
		Process.Artifact created = process.create().artifact(artifact[0], artifact[1], artifact[2]).classpathPrefix(deploy.classpathPrefix()).mainClass(deploy.mainClass());
		// Each repository in the event becomes an artifactory of the artifact, with its url, id
		// and credentials.
		deploy.artifactoryList().forEach(a -> created.create().artifactory(a.url(), a.id(), a.user(), a.password()));
		Deploy.Requirements requirements = deploy.requirements();
		// Requirements are optional; without them no memory limits or sync targets are recorded.
		if (requirements != null) {
			process.create().requirements().minMemory(requirements.minMemory()).maxMemory(requirements.maxMemory());
			requirements.syncFileToServerList().forEach(s -> process.create().syncFileToServer(s.directory(), s.targetServers()));
		}
		// JVM parameters go into the process's list as plain strings, while program parameters
		// become name and value entries.
		deploy.jVMParameterList().forEach(p -> process.jvmParameters().add(p.value()));
		deploy.parameterList().forEach(p -> process.create().parameter(p.name(), p.value()));
		return process;
	}

	/** The artifact first, then its runtime dependencies. The artifact is fetched again, as a release may have been rebuilt */
	private List<File> resolve(Process.Artifact artifact) throws Exception {
		File local = box.localRepository();
		// Deleting the artifact's folder in the local repository forces a fresh download; for
		// example, org.example:app:1.0 clears org/example/app/1.0.
		FileUtils.deleteQuietly(new File(local, String.join(File.separator, artifact.groupId().replace(".", File.separator), artifact.artifactId(), artifact.version())));
		RepositorySystem system = new RepositorySystemSupplier().get();
		DefaultRepositorySystemSession session = MavenRepositorySystemUtils.newSession();
		// The session uses the box's local repository as its cache.
		session.setLocalRepositoryManager(system.newLocalRepositoryManager(session, new LocalRepository(local)));
		Map<String, Server> servers = servers();
		// The root dependency is requested at runtime scope against the artifact's artifactories,
		// each turned into a remote repository with the matching settings credentials.
		CollectRequest collect = new CollectRequest(new Dependency(new DefaultArtifact(artifact.identifier()), JavaScopes.RUNTIME),
				artifact.artifactoryList().stream().map(a -> MavenRepositories.repository(a, servers)).collect(Collectors.toList()));
		// The classpath filter keeps runtime-scope results, and each result is mapped to its file
		// in the local repository.
		return system.resolveDependencies(session, new DependencyRequest(collect, DependencyFilterUtils.classpathFilter(JavaScopes.RUNTIME)))
				.getArtifactResults().stream().map(r -> r.getArtifact().getFile()).collect(Collectors.toList());
	}

	/** Credentials by server id, from the user's Maven settings */
	private static Map<String, Server> servers() throws Exception {
		File settings = new File(System.getProperty("user.home"), ".m2/settings.xml");
		// A missing settings file means no credentials, not an error.
		if (!settings.exists()) return Collections.emptyMap();
		try (FileReader reader = new FileReader(settings)) {
			// When server ids repeat, the first entry wins.
			return new SettingsXpp3Reader().read(reader).getServers().stream().collect(Collectors.toMap(Server::getId, Function.identity(), (a, b) -> a));
		}
	}

	private static void copy(File file, File directory) throws IOException {
		// Creates the target directory, including the prefix subfolder, when needed.
		directory.mkdirs();
		// REPLACE_EXISTING lets a file of the same name overwrite an earlier copy.
		Files.copy(file.toPath(), new File(directory, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	private static int freePort() throws IOException {
		// Port 0 makes the system pick a free port; the socket is closed before the number is
		// returned.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}
}
