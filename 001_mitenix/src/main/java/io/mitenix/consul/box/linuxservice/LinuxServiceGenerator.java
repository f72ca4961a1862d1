/*
 * Installs a deployed process as a systemd service on Unix hosts. generate() checks the service
 * name and builds one template frame from the process and the configuration. It renders that frame
 * three times, each after a different add call, into an rsyslog config, a systemd unit and a dnf
 * or yum post-transaction action. It then appends sudoers rules for the artifact once and runs
 * systemctl to reload units, enable the service and restart rsyslog. The service name, which is
 * the deploy user plus the lowercased artifact id, names every generated file.
 */
package io.mitenix.consul.box.linuxservice;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.ConsulConfiguration;
import io.mitenix.consul.box.oshi.OSValidator;
import io.mitenix.itrules.Frame;
import io.mitenix.itrules.FrameBuilder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class LinuxServiceGenerator {

	private final io.mitenix.consul.model.Process process;
	private final String artifactName;
	private final ConsulConfiguration conf;

	public LinuxServiceGenerator(io.mitenix.consul.model.Process process, ConsulConfiguration conf) {
		this.process = process;
		this.conf = conf;
		this.artifactName = process.artifact().artifactId();
	}

	public void generate(boolean debug) {
		// Does nothing on non-Unix hosts, because every file below lives under /etc (etc_directory) and is used by
		// systemd or rsyslog.
		if (!OSValidator.isUnix()) return;
		try {
			// The name becomes a file name under several etc subdirectories, so any name with
			// separators, "." or ".." stops the run before any file is written.
			if (!isPlainFileName(serviceName())) throw new IOException("Invalid service name: " + serviceName());
			FrameBuilder builder = frame(debug);
			Files.writeString(syslogFile(), new SyslogTemplate().render(builder.add("syslog").toFrame()));
			Files.writeString(serviceFile(), new ServiceTemplate().render(builder.add("service").toFrame()));
			Files.writeString(postActionFile(), new ServiceTemplate().render(builder.add("postAction").toFrame()));

			// Sudoers and systemctl steps run only after all three files were written, because an
			// IOException in any write jumps straight to the handler below.
			updateSudoers();
			updateServices();
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	/**
	 * Accepts only a single path element equal to the whole input, e.g. "mitenix-app" passes while
	 * "a/b" (two names) and ".." fail. A string the platform cannot parse as a path also fails.
	 */
	private static boolean isPlainFileName(String name) {
		try {
			Path path = Paths.get(name);
			return path.getNameCount() == 1 && path.getFileName().toString().equals(name) && !name.equals(".") && !name.equals("..");
		} catch (InvalidPathException e) {
			return false;
		}
	}

	/**
	 * Prefers the dnf plugin directory when it exists under the etc directory; otherwise it uses
	 * the yum post-actions path whether or not that directory exists.
	 */
	private Path postActionFile() {
		if (new File(conf.etcDirectory(), "dnf/plugins/post-transaction-actions.d/").exists())
			return new File(conf.etcDirectory(), String.format("dnf/plugins/post-transaction-actions.d/%s.action", serviceName())).toPath();
		return new File(conf.etcDirectory(), String.format("yum/post-actions/%s.action", serviceName())).toPath();
	}

	/**
	 * Each command is started without waiting for it, so the three may overlap and their exit
	 * codes are never checked. Their output goes to this JVM's own streams.
	 */
	private void updateServices() {
		try {
			new ProcessBuilder("systemctl", "daemon-reload").inheritIO().start();
			new ProcessBuilder("systemctl", "enable", serviceName()).inheritIO().start();
			new ProcessBuilder("systemctl", "restart", "rsyslog").inheritIO().start();
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private void updateSudoers() {
		List<String> servicesAlreadyAdded = loadSudoers();
		// Skips the append when any existing sudoers line already ends with the artifact name, so
		// running generate again does not duplicate rules.
		if (servicesAlreadyAdded.contains(artifactName)) return;
		try {
			// CREATE plus APPEND keeps the rules of other artifacts already in the deploy user's
			// file.
			Files.writeString(sudoersFile().toPath(), sudoersTemplate().replace("$artifactName", artifactName), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			Logger.error(e);
		}
	}

	private List<String> loadSudoers() {
		return loadSudoers(sudoersFile());
	}

	private List<String> loadSudoers(File sudoersFile) {
		// A missing file means no rules yet. A read failure is rethrown unchecked, so generate's
		// IOException handler does not catch it.
		if (!sudoersFile.exists()) return Collections.emptyList();
		try {
			return reduceByService(Files.readAllLines(sudoersFile.toPath()));
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	private File sudoersFile() {
		return new File(conf.etcDirectory(), "sudoers.d/" + conf.deployUser());
	}

	private List<String> reduceByService(List<String> lines) {
		// Blank lines are dropped before taking each line's last word, e.g. the four template
		// lines written for "app" reduce to the single entry "app".
		return lines.stream().filter(l -> !l.trim().isEmpty()).map(this::findService).distinct().collect(Collectors.toList());
	}

	// The service name is the last word of a sudoers line
	private String findService(String line) {
		String[] words = line.split(" ");
		return words[words.length-1].trim();
	}

	private Path syslogFile() {
		return new File(conf.etcDirectory(), "rsyslog.d/" + serviceName() + ".conf").toPath();
	}

	private String serviceName() {
		// e.g. user "mitenix" and artifact "MyApp" give "mitenix-myapp".
		return conf.deployUser() + "-" + artifactName.toLowerCase();
	}

	private Path serviceFile() {
		return new File(conf.etcDirectory(), "systemd/system/" + serviceName() + ".service").toPath();
	}

	/**
	 * Slots that always have a value come first. Optional ones are added only when their source
	 * exists, or for memory only when it is above zero, so an absent value leaves its slot out.
	 * Java home falls back to the running JVM's java.home.
	 */
	private FrameBuilder frame(boolean debug) {
		FrameBuilder builder = new FrameBuilder()
				.add("artifact", artifactName)
				.add("service", serviceName())
				.add("user", conf.deployUser())
				.add("applicationsDirectory", conf.applicationsDirectory().getAbsolutePath())
				.add("logsDirectory", conf.logsDirectory().getAbsolutePath())
				.add("home", conf.applicationsWorkspace())
				.add("tmp", conf.tmpDirectory().getAbsolutePath())
				.add("java", conf.javaHome() != null ? conf.javaHome() : System.getProperty("java.home"))
				.add("javaVersion", javaVersion())
				.add("managementPort", process.managementPort())
				.add("parameter", parameters())
				.add("restart", "Restart");
		if (debug) builder.add("debug", process.debugPort());
		if (process.runFile() != null) builder.add("artifactFile", new File(process.runFile()).getName());
		if (process.artifact().mainClass() != null) builder.add("withClassPath").add("mainClass", process.artifact().mainClass());
		if (process.artifact().classpathPrefix() != null)
			builder.add("dependencies", directoryFrame());
		if (process.requirements() != null && process.requirements().minMemory() > 0)
			builder.add("minMemory", process.requirements().minMemory());
		if (process.requirements() != null && process.requirements().maxMemory() > 0)
			builder.add("maxMemory", process.requirements().maxMemory());
		return builder;
	}

	/**
	 * With a configured Java home, the version is the second dash-separated part of its directory
	 * name, e.g. "jdk-17" gives "17"; a name with no dash makes the index fail. Otherwise it is
	 * the running JVM's major version, e.g. "17.0.2" gives "17".
	 */
	private String javaVersion() {
		if(conf.javaHome() != null) return new File(conf.javaHome()).getName().split("-")[1];
		return System.getProperty("java.version").split("\\.")[0];
	}

	private Frame directoryFrame() {
		return new FrameBuilder("dependencies")
				.add("applicationsDirectory", conf.applicationsDirectory().getAbsolutePath())
				.add("artifact", process.artifact().artifactId())
				.add("directory", process.artifact().classpathPrefix())
				.toFrame();
	}

	/**
	 * Builds one "parameter" frame per process parameter, in list order.
	 */
	private Frame[] parameters() {
		return process.parameterList().stream().map(p -> new FrameBuilder("parameter").add("name", p.name()).add("value", p.value()).toFrame()).toArray(Frame[]::new);
	}

	/**
	 * Each line ends with the placeholder, which updateSudoers replaces and findService later
	 * reads back as the line's last word.
	 */
	private String sudoersTemplate() {
		return "mitenix ALL= (root) NOPASSWD: /bin/systemctl start $artifactName\n" +
				"mitenix ALL= (root) NOPASSWD: /bin/systemctl stop $artifactName\n" +
				"mitenix ALL= (root) NOPASSWD: /bin/systemctl restart $artifactName\n" +
				"mitenix ALL= (root) NOPASSWD: /bin/systemctl status $artifactName\n\n";
	}


}
