// Stand-in for the datahub ontology's ApplicationJavaAssertion (not available): a Java application with its coordinates and JVM.
package io.mitenix.cosmos.datahub.messages.universe;

import java.time.Instant;
import java.util.List;

public class ApplicationJavaAssertion extends ApplicationAssertion {

	public ApplicationJavaAssertion(String ss, String id) {
		super("ApplicationJavaAssertion", ss, id);
	}

	public String groupId() {
		return message.get("groupId").asString();
	}

	public String artifactId() {
		return message.get("artifactId").asString();
	}

	public String version() {
		return message.get("version").asString();
	}

	public ApplicationJavaAssertion maxMemory(int maxMemory) {
		message.set("maxMemory", maxMemory);
		return this;
	}

	public ApplicationJavaAssertion minMemory(int minMemory) {
		message.set("minMemory", minMemory);
		return this;
	}

	public ApplicationJavaAssertion version(String version) {
		message.set("version", version);
		return this;
	}

	public ApplicationJavaAssertion groupId(String groupId) {
		message.set("groupId", groupId);
		return this;
	}

	public ApplicationJavaAssertion artifactId(String artifactId) {
		message.set("artifactId", artifactId);
		return this;
	}

	public ApplicationJavaAssertion classpath(List<String> classpath) {
		message.set("classpath", classpath);
		return this;
	}

	public ApplicationJavaAssertion jvmParameter(List<String> jvmParameter) {
		message.set("jvmParameter", jvmParameter);
		return this;
	}

	public ApplicationJavaAssertion mainArtifact(String mainArtifact) {
		message.set("mainArtifact", mainArtifact);
		return this;
	}

	public ApplicationJavaAssertion jvmVersion(String jvmVersion) {
		message.set("jvmVersion", jvmVersion);
		return this;
	}

	public ApplicationJavaAssertion jmxPort(int jmxPort) {
		message.set("jmxPort", jmxPort);
		return this;
	}

	@Override
	public ApplicationJavaAssertion name(String name) {
		return (ApplicationJavaAssertion) super.name(name);
	}

	@Override
	public ApplicationJavaAssertion startingTime(Instant startingTime) {
		return (ApplicationJavaAssertion) super.startingTime(startingTime);
	}

	@Override
	public ApplicationJavaAssertion pids(List<Integer> pids) {
		return (ApplicationJavaAssertion) super.pids(pids);
	}

	@Override
	public ApplicationJavaAssertion label(String label) {
		return (ApplicationJavaAssertion) super.label(label);
	}

	@Override
	public ApplicationJavaAssertion observer(String observer) {
		return (ApplicationJavaAssertion) super.observer(observer);
	}

	@Override
	public ApplicationJavaAssertion container(String container) {
		return (ApplicationJavaAssertion) super.container(container);
	}
}
