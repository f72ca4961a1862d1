/*
 * Renders, from a frame of marks, either a package post-action line or a systemd unit. The unit
 * runs the process's jar, or its main class with a classpath. unit writes the shared [Unit],
 * [Service] and [Install] text and inserts the launch arguments each service rule passes in. The
 * dependencies and parameter frames render their own pieces inside that text.
 */
package io.mitenix.consul.box.linuxservice;

import io.mitenix.itrules.RuleSet;
import io.mitenix.itrules.Template;

/**
 * The systemd unit of a process and the dnf/yum post-action that restarts it when Java is updated.
 * The post-action frame also carries the service type, so its rule goes first. The syslog
 * identifier is the one SyslogTemplate filters on.
 */
public class ServiceTemplate extends Template {
	@Override
	public RuleSet ruleSet() {
		return new RuleSet()
				.add(rule().condition(type("postAction"))
						.output(literal("*java*:in:/bin/systemctl restart ")).output(mark("service")).output(literal("\n")))
				.add(unit(rule().condition(type("service")).condition(type("withClassPath")),
						literal(" -cp "), mark("artifactFile"), expression(literal(":"), mark("dependencies")), literal(" "), mark("mainClass")))
				.add(unit(rule().condition(type("service")), literal(" -jar "), mark("artifactFile")))
				.add(rule().condition(type("dependencies"))
						.output(mark("applicationsDirectory")).output(literal("/")).output(mark("artifact")).output(literal("/")).output(mark("directory")).output(literal("/*")))
				.add(rule().condition(type("parameter"))
						.output(literal(" \"")).output(mark("name")).output(literal("=")).output(mark("value")).output(literal("\"")));
	}

	/**
	 * Takes the rule to fill and the launch arguments that go after the JVM flags.
	 */
	private Rule unit(Rule rule, Output... main) {
		rule.output(literal("[Unit]\nDescription=")).output(mark("artifact"))
				.output(literal("\nAfter=network.target\n\n[Service]\nUser=")).output(mark("user"))
				.output(literal("\nWorkingDirectory=")).output(mark("applicationsDirectory")).output(literal("/")).output(mark("artifact"))
				.output(expression(literal("\nEnvironment=HOME="), mark("home"), literal("/"), mark("artifact")))
				.output(literal("\nExecStart=")).output(mark("java")).output(literal("/bin/java"))
				.output(expression(literal(" -Xms"), mark("minMemory"), literal("m")))
				.output(expression(literal(" -Xmx"), mark("maxMemory"), literal("m")))
				.output(literal(" -Dfile.encoding=UTF-8 -Djava.io.tmpdir=")).output(mark("tmp"))
				.output(expression(literal(" -agentlib:jdwp=transport=dt_socket,server=y,suspend=n,address="), mark("debug")))
				.output(literal(" -Dcom.sun.management.jmxremote -Djava.rmi.server.hostname=127.0.0.1 -Dcom.sun.management.jmxremote.port=")).output(mark("managementPort"))
				.output(literal(" -Dcom.sun.management.jmxremote.rmi.port=")).output(mark("managementPort"))
				.output(literal(" -Dcom.sun.management.jmxremote.local.only=true -Dcom.sun.management.jmxremote.authenticate=false -Dcom.sun.management.jmxremote.ssl=false"));
		// The -jar file, or the -cp path and main class, go here, after the JVM flags and before
		// the parameters.
		for (Output output : main) rule.output(output);
		// 143 is the exit status of a JVM ended by SIGTERM, so a stop through systemd counts as
		// success. SyslogIdentifier is user-artifact, for example u-app.
		return rule.output(mark("parameter"))
				.output(literal("\n")).output(mark("restart")).output(literal("=on-failure\nRestartSec=10\nSuccessExitStatus=143\nSyslogIdentifier="))
				.output(mark("user")).output(literal("-")).output(mark("artifact"))
				.output(literal("\n\n[Install]\nWantedBy=multi-user.target\n"));
	}
}
