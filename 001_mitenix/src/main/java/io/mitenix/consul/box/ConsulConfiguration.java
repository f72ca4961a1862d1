/*
 * Typed view over the box's key=value arguments held by BoxConfiguration. Each accessor reads one
 * key, some as File, some as plain strings and some with a fallback value.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.core.BoxConfiguration;

import java.io.File;

/**
 * Arguments as key=value. Directories not given default under home, the deploy user to the
 * running user and /etc to the host's.
 */
public class ConsulConfiguration extends BoxConfiguration {

	public ConsulConfiguration(String[] args) {
		super(args);
	}

	/**
	 * Returns null when logs_directory is absent, through file().
	 */
	public File logsDirectory() {
		return file("logs_directory");
	}

	public File applicationsDirectory() {
		// When the key is absent this falls back to home(); for example, with home() at /opt/box
		// it gives /opt/box/applications.
		return new File(args.getOrDefault("applications_directory", new File(home(), "applications").getPath()));
	}

	public String applicationsWorkspace() {
		return get("applications_workspace");
	}

	public String deployUser() {
		return args.getOrDefault("deploy_user", System.getProperty("user.name"));
	}

	public String deployGroup() {
		// deploy_group falls back to the resolved deploy user, so with neither key set both equal
		// the JVM's user.name.
		return args.getOrDefault("deploy_group", deployUser());
	}

	public String logsTruncate() {
		return get("logs_truncate");
	}

	public String logsPublish() {
		return get("logs_publish");
	}

	public String datahubUrl() {
		return get("datahub_url");
	}

	public String datahubUser() {
		return get("datahub_user");
	}

	public String datahubPassword() {
		return get("datahub_password");
	}

	public String datahubClientid() {
		return get("datahub_clientid");
	}

	public File localRepositoryDirectory() {
		return file("local_repository_directory");
	}

	public File tmpDirectory() {
		// Defaults to the JVM's java.io.tmpdir.
		return new File(args.getOrDefault("tmp_directory", System.getProperty("java.io.tmpdir")));
	}

	public String javaHome() {
		return get("java_home");
	}

	/** Where the units, rsyslog rules, post-actions and sudoers files go */
	public File etcDirectory() {
		return new File(args.getOrDefault("etc_directory", "/etc"));
	}

	/**
	 * A missing key gives null rather than a File; get is called twice, once for the check and
	 * once for the path.
	 */
	private File file(String key) {
		return get(key) == null ? null : new File(get(key));
	}
}
