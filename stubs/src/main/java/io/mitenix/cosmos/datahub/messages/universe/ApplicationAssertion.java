// Stand-in for the datahub ontology's ApplicationAssertion (not available): an application running on a machine.
package io.mitenix.cosmos.datahub.messages.universe;

import java.time.Instant;
import java.util.List;

public class ApplicationAssertion extends ObservableAssertion {

	public ApplicationAssertion(String ss, String id) {
		super("ApplicationAssertion", ss, id);
	}

	protected ApplicationAssertion(String type, String ss, String id) {
		super(type, ss, id);
	}

	public String name() {
		return message.get("name").asString();
	}

	public List<Integer> pids() {
		return values("pids").stream().map(Integer::valueOf).toList();
	}

	public ApplicationAssertion name(String name) {
		message.set("name", name);
		return this;
	}

	public ApplicationAssertion startingTime(Instant startingTime) {
		message.set("startingTime", startingTime);
		return this;
	}

	public ApplicationAssertion user(String user) {
		message.set("user", user);
		return this;
	}

	public ApplicationAssertion pids(List<Integer> pids) {
		message.set("pids", pids);
		return this;
	}

	public ApplicationAssertion state(State state) {
		message.set("state", state);
		return this;
	}

	public ApplicationAssertion commandLine(String commandLine) {
		message.set("commandLine", commandLine);
		return this;
	}

	public ApplicationAssertion systemService(String systemService) {
		message.set("systemService", systemService);
		return this;
	}

	@Override
	public ApplicationAssertion tags(List<String> tags) {
		return (ApplicationAssertion) super.tags(tags);
	}

	@Override
	public ApplicationAssertion model(String model) {
		return (ApplicationAssertion) super.model(model);
	}

	@Override
	public ApplicationAssertion label(String label) {
		return (ApplicationAssertion) super.label(label);
	}

	@Override
	public ApplicationAssertion observer(String observer) {
		return (ApplicationAssertion) super.observer(observer);
	}

	@Override
	public ApplicationAssertion container(String container) {
		return (ApplicationAssertion) super.container(container);
	}

	public enum State {
		NEW, RUNNING, SLEEPING, WAITING, ZOMBIE, STOPPED, OTHER, INVALID, SUSPENDED
	}
}
