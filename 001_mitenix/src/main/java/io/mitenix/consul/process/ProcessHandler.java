/*
 * Manages one deployed process on the host. It resolves the process's Maven artifact and its
 * compile and runtime dependencies into a local repository under the user's home, copies them into
 * a per-process run directory and records the main jar as the run file. It then launches that jar
 * as a separate JVM under the deploy user through sudo. The constructor fixes the app home and run
 * directories, and either create or a recorded run file must exist before start. Output goes to
 * the ProcessLogHandler, and status, pid and run file are written back to the graph process.
 */
package io.mitenix.consul.process;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.Utils;
import io.mitenix.consul.box.LibraryResolver;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.GroupPrincipal;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.sonatype.aether.artifact.Artifact;
import org.sonatype.aether.resolution.DependencyResolutionException;
import org.sonatype.aether.util.artifact.DefaultArtifact;

public class ProcessHandler {
	/**
	 * Marker texts that mavenId looks for in resolution error text to pull out the coordinates of
	 * a failing artifact.
	 */
	public static final String COULD_NOT_FIND_ARTIFACT = "Could not find artifact";
	public static final String COULD_NOT_TRANSFER_ARTIFACT = "Could not transfer artifact";
	/**
	 * The run directory holds the copied jars and is wiped on every create; the app home is where
	 * $HOME in parameter values points, and removeAppHomeDirectory renames it rather than deleting
	 * it.
	 */
	private final File appRunDirectory;
	private final File appHomeDirectory;
	private final String deployUser;
	private final String deployGroup;
	private io.mitenix.consul.graph.Process process;
	private ProcessLogHandler processLogHandler;
	/**
	 * Set only by start and null until then, so stop and kill do nothing, isRunning returns false
	 * and exitValue returns -1 before the first launch.
	 */
	private transient Process systemProcess;
	private String consulHome;

	public ProcessHandler(io.mitenix.consul.graph.Process process, String deployUser, String deployGroup, File appsHome, File applicationsDirectory, ProcessLogHandler processLogHandler) {
		this.deployUser = deployUser;
		this.deployGroup = deployGroup;
		this.processLogHandler = processLogHandler;
		this.process = process;
		// The local Maven repository is placed under the home of the user running this code, not
		// under the deploy user's home.
		this.consulHome = System.getProperty("user.home");
		this.appHomeDirectory = new File(appsHome, process.appDirectoryName());
		this.appRunDirectory = new File(applicationsDirectory, process.appDirectoryName());
		this.appRunDirectory.mkdirs();
	}

	/**
	 * If the first resolution fails, the single dependency named in the error is resolved and the
	 * whole set is tried once more. It throws with the filtered error text if no id can be
	 * extracted, that dependency fails, or the retry fails. The old run directory is removed only
	 * after a successful resolution, so a failed create leaves the previous copy in place.
	 */
	void create() throws Exception {
		List<Artifact> artifacts;
		try {
			artifacts = resolveArtifacts();
		} catch (DependencyResolutionException e) {
			String error = error(e);
			Logger.error(error);
			if (!resolveFailingDependencyArtifact(mavenId(error))) throw new Exception("Artifacts couldn't be resolved.\n" + error);
			try {
				artifacts = resolveArtifacts();
			} catch (DependencyResolutionException e1) {
				throw new Exception("Artifacts couldn't be resolved.\n" + error);
			}
		}
		// Order matters here: copyToRunDirectory treats the first artifact as the main jar, and
		// setRunFile points the run file at that same copied name.
		removeRunDirectory();
		copyToRunDirectory(artifacts);
		setRunFile(artifacts);
	}

	/**
	 * A debugPort above zero adds a JDWP agent that suspends the JVM until a debugger attaches and
	 * sets status Debug; zero or less starts normally with status Running. With no recorded run
	 * file, the artifacts are resolved again only to compute its path, without copying anything.
	 */
	void start(int debugPort) throws Exception {
		if (this.process.runFile() == null)
			setRunFile(resolveArtifacts());
		Logger.info("Starting proceess "+this.process.identifier()+(debugPort>0?" with debug port "+debugPort:""));
		this.systemProcess = exec(debugPort);
		// Reading starts right after launch because error output is merged into the single stdout
		// stream that the log reader drains.
		this.processLogHandler.log(this.process, systemProcess);
		this.process.pid((int) systemProcess.toHandle().pid());
		this.process.status(debugPort > 0 ? io.mitenix.consul.graph.Process.Status.Debug : io.mitenix.consul.graph.Process.Status.Running);
		this.process.save$();
		Logger.info("Process "+this.process.identifier() + " launched with id: " + this.process.pid());
	}

	/**
	 * Asks direct children and then the process to terminate. isAlive is checked right after
	 * destroy, so a process still shutting down gets five more seconds before kill forces it.
	 * Status becomes Stopped but, unlike in start, it is not saved here.
	 */
	void stop() {
		if (systemProcess == null) return;
		systemProcess.children().forEach(ProcessHandle::destroy);
		systemProcess.destroy();
		if (systemProcess.isAlive())
			try {
				Thread.sleep(5000);
				kill();
			} catch (InterruptedException e) {
				Logger.error(e);
			}
		this.process.status(io.mitenix.consul.graph.Process.Status.Stopped);
	}

	/**
	 * Forcibly ends direct children and the process and marks it Stopped without waiting for it to
	 * exit.
	 */
	void kill() {
		if (systemProcess == null) return;
		systemProcess.children().forEach(ProcessHandle::destroyForcibly);
		systemProcess.toHandle().destroyForcibly();
		this.process.status(io.mitenix.consul.graph.Process.Status.Stopped);
	}

	boolean isRunning() {
		return systemProcess != null && this.systemProcess.toHandle().isAlive();
	}

	int exitValue() {
		// Process.exitValue throws IllegalThreadStateException while the process still runs; -1 is
		// returned only when nothing was launched.
		return systemProcess != null ? this.systemProcess.exitValue() : -1;
	}

	void removeRunDirectory() {
		Utils.removeDirectory(appRunDirectory);
	}

	void removeAppHomeDirectory() {
		// Keeps old data by renaming the directory with a seconds suffix: an app home named x
		// renamed at 1234567 ms becomes x_1234. The result of renameTo is ignored.
		appHomeDirectory.renameTo(new File(appHomeDirectory.getParentFile(), appHomeDirectory.getName() + "_" + System.currentTimeMillis() / 1000));
	}

	/**
	 * Returns true only when resolving the given coordinates yields at least one artifact; a null
	 * id or a resolution failure gives false.
	 */
	private boolean resolveFailingDependencyArtifact(String mavenId) {
		if (mavenId == null) return false;
		Logger.info("Resolving failed dependency " + mavenId);
		try {
			return !resolveArtifact(new DefaultArtifact(mavenId)).isEmpty();
		} catch (DependencyResolutionException e) {
			return false;
		}
	}

	/**
	 * Returns null unless the text contains both marker phrases. Otherwise it takes what follows
	 * the last 'Could not transfer artifact' up to the next space, so '... Could not transfer
	 * artifact g:a:jar:1 from/to ...' gives 'g:a:jar:1'. Since error() keeps only lines with
	 * 'Could not find artifact' or 'Caused by:', the transfer phrase must sit on one of those
	 * lines.
	 */
	private String mavenId(String error) {
		if (!error.contains(COULD_NOT_FIND_ARTIFACT) || !error.contains(COULD_NOT_TRANSFER_ARTIFACT)) return null;
		String substring = error.substring(error.lastIndexOf(COULD_NOT_TRANSFER_ARTIFACT) + COULD_NOT_TRANSFER_ARTIFACT.length()).trim();
		return substring.substring(0, substring.indexOf(" "));
	}

	/**
	 * The first artifact is the main jar and goes to the root of the run directory. Each later one
	 * goes under the classpath prefix directory, skipping entries whose file is the main jar's
	 * file; other repeats are simply overwritten. Permissions and owner are fixed only after all
	 * copies are done.
	 */
	private void copyToRunDirectory(List<Artifact> artifacts) throws IOException {
		try {
			copy(artifacts.get(0), "");
			if (artifacts.size() > 1) for (Artifact artifact : artifacts.subList(1, artifacts.size())) {
				if (artifact.getFile().equals(artifacts.get(0).getFile())) continue;
				copy(artifact, process.artifact().classpathPrefix());
			}
			changePermissionsAndOwnerOfRunDirectory();
		} catch (IOException e) {
			Logger.error(e.getMessage(), e);
			throw e;
		}
	}

	/**
	 * Walks every path under the run directory, including the directory itself, making each
	 * writable by all users and giving it to the deploy user and group; a failure on one path is
	 * logged and the walk goes on.
	 */
	private void changePermissionsAndOwnerOfRunDirectory() throws IOException {
		try (Stream<Path> paths = Files.walk(appRunDirectory.toPath())) {
			paths
					.forEach(p -> {
						boolean changed = p.toFile().setWritable(true, false);
						if (!changed) Logger.error("impossible change permission");
						changeOwner(p.toFile(), this.deployUser, this.deployGroup);
					});
		}
	}

	/**
	 * An unknown user or group name raises UserPrincipalNotFoundException, an IOException, so it
	 * is logged like any other failure. The group is applied only when lookup returns a principal,
	 * through the POSIX view without following links.
	 */
	private void changeOwner(File file, String user, String group) {
		UserPrincipalLookupService lookupService = appRunDirectory.toPath().getFileSystem().getUserPrincipalLookupService();
		try {
			Files.setOwner(file.toPath(), lookupService.lookupPrincipalByName(user));
			GroupPrincipal groupPrincipal = lookupService.lookupPrincipalByGroupName(group);
			if (groupPrincipal != null) Files.getFileAttributeView(file.toPath(), PosixFileAttributeView.class, LinkOption.NOFOLLOW_LINKS).setGroup(groupPrincipal);
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private void setRunFile(List<Artifact> artifacts) {
		// The path is built from the first artifact's file name inside the run directory and saved
		// at once, whether or not a copy exists there yet.
		this.process.runFile(new File(appRunDirectory, artifacts.get(0).getFile().getName()).getPath()).save$();
	}

	private void copy(Artifact artifact, String classpathPrefix) throws IOException {
		// mkdir creates only one level, so a prefix with nested segments needs its parent to exist
		// already; an existing directory is fine.
		File directory = classpathPrefix.isEmpty() ? appRunDirectory : new File(appRunDirectory, classpathPrefix);
		directory.mkdir();
		Files.copy(artifact.getFile().toPath(), new File(directory, artifact.getFile().getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * The command is sudo -u deployUser, then the java binary of the running JVM, an optional
	 * initial heap in MiB from requiredMemory, UTF-8 encoding, the optional JDWP agent and JMX
	 * options when a management port is set. It ends with -jar and the run file, then each
	 * parameter as name=value with $HOME expanded.
	 */
	private Process exec(int debugPort) throws IOException {
		List<String> commandParameters = new ArrayList<>(withDeployUser());
		String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		commandParameters.add(javaBin);
		if (process.requiredMemory() > 0) commandParameters.add("-Xms" + process.requiredMemory() + "m");
		commandParameters.add("-Dfile.encoding=UTF-8");
		if (debugPort > 0) commandParameters.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=" + debugPort);
		if (process.managementPort() != 0) {
			// Polls once a second until nothing accepts connections on the management port, so the
			// JMX agent of the new JVM can bind to it.
			waitUntilAvailable();
			commandParameters.addAll(jmxParameters());
		}
		commandParameters.addAll(Arrays.asList("-jar", process.runFile()));
		commandParameters.addAll(process.parameterList().stream().map(p -> p.name() + "=" + format(p.value())).collect(Collectors.toList()));
		return new ProcessBuilder(commandParameters).redirectErrorStream(true).start();
	}

	/**
	 * There is no time limit on this wait. An interrupt ends it early and the launch goes ahead
	 * anyway, with the interrupt flag cleared.
	 */
	private void waitUntilAvailable() {
		try {
			while (!isAvailable()) Thread.sleep(1000);
		} catch (InterruptedException ignored) {
		}
	}

	// The management port is free when nothing accepts a connection on it
	private boolean isAvailable() {
		// Starts as true so that any failure to connect, including failing to resolve the local
		// host, counts as free.
		boolean result = true;
		try {
			new Socket(InetAddress.getLocalHost(), process.managementPort()).close();
			result = false;
		} catch (IOException ignored) {
		}
		return result;
	}

	private List<String> withDeployUser() {
		return Arrays.asList(
				"/usr/bin/sudo",
				"-u",
				deployUser
		);
	}

	/**
	 * Keeps only stack trace lines about a missing artifact or a cause, dropping repeats, so the
	 * message carried by create's exception stays short.
	 */
	private String error(DependencyResolutionException e) {
		String stackTrace = ExceptionUtils.getStackTrace(e);
		return Arrays.stream(stackTrace.split("\n"))
				.filter(l -> l.contains("Could not find artifact") || l.contains("Caused by:"))
				.distinct()
				.collect(Collectors.joining("\n"));
	}

	/**
	 * Each $HOME is replaced with the absolute path of the app home. When the marker is present,
	 * the directory is first created and given to the deploy user so the launched process can use
	 * it.
	 */
	private String format(String value) {
		if (value.contains("$HOME")) {
			appHomeDirectory.mkdirs();
			changeOwner(appHomeDirectory, deployUser, deployGroup);
		}
		return value.replace("$HOME", appHomeDirectory.getAbsolutePath());
	}

	/**
	 * The main artifact's version directory is deleted from the local repository before each
	 * resolution, so its jar is fetched again while dependencies stay cached.
	 */
	private List<Artifact> resolveArtifacts() throws DependencyResolutionException, IOException {
		Logger.info("Resolving artifacts of " + process.identifier());
		File localRepository = localRepository();
		deleteMainArtifact(localRepository);
		DefaultArtifact artifact = new DefaultArtifact(process.artifact().identifier());
		return resolveArtifact(artifact);
	}

	/**
	 * Builds a new resolver on each call from the local repository and the process's repository
	 * list. It joins the compile and runtime results in that order, so the list can hold repeats,
	 * and its first element is what copy and setRunFile treat as the main jar.
	 */
	private List<Artifact> resolveArtifact(DefaultArtifact artifact) throws DependencyResolutionException {
		LibraryResolver resolver = new LibraryResolver(localRepository(), process.artifact().artifactoryList());
		List<Artifact> result = new ArrayList<>(resolver.resolve(artifact, "compile"));
		result.addAll(resolver.resolve(artifact, "runtime"));
		return result;
	}

	private File localRepository() {
		return new File(consulHome, ".m2" + File.separator + "repository");
	}

	private void deleteMainArtifact(File localRepository) {
		try {
			io.mitenix.consul.graph.Process.Artifact artifact = process.artifact();
			// The path follows the Maven layout: group a.b, artifact c and version 1 map to
			// a/b/c/1 under the repository.
			File directory = new File(localRepository, artifact.groupId().replace(".", File.separator) + File.separator + artifact.artifactId() + File.separator + artifact.version());
			FileUtils.deleteDirectory(directory);
		} catch (IOException ignored) {
		}
	}

	/**
	 * Opens JMX on the management port for both the registry and RMI, names the host as loopback,
	 * limits it to local connections and uses no authentication or SSL; the add-opens flags open
	 * java.nio and java.lang to unnamed modules.
	 */
	private List<String> jmxParameters() {
		return Arrays.asList(
				"-Dcom.sun.management.jmxremote",
				"--add-opens=java.base/java.nio=ALL-UNNAMED",
				"--add-opens=java.base/java.lang=ALL-UNNAMED",
				"-Djava.rmi.server.hostname=127.0.0.1",
				"-Dcom.sun.management.jmxremote.port=" + process.managementPort(),
				"-Dcom.sun.management.jmxremote.rmi.port=" + process.managementPort(),
				"-Dcom.sun.management.jmxremote.local.only=true",
				"-Dcom.sun.management.jmxremote.authenticate=false",
				"-Dcom.sun.management.jmxremote.ssl=false",
				"-XX:+StartAttachListener"
		);
	}
}
