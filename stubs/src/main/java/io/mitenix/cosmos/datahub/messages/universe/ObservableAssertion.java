// Stand-in for the datahub ontology's assertion of an observable (not available): what it is, with its operations as components.
package io.mitenix.cosmos.datahub.messages.universe;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.util.List;

public class ObservableAssertion extends Event {

	protected ObservableAssertion(String type, String ss, String id) {
		super(type);
		ss(ss);
		message.set("id", id);
	}

	public String id() {
		return message.get("id").asString();
	}

	public List<String> tags() {
		return values("tags");
	}

	public ObservableAssertion tags(List<String> tags) {
		message.set("tags", tags);
		return this;
	}

	public ObservableAssertion model(String model) {
		message.set("model", model);
		return this;
	}

	public ObservableAssertion label(String label) {
		message.set("label", label);
		return this;
	}

	public ObservableAssertion observer(String observer) {
		message.set("observer", observer);
		return this;
	}

	public ObservableAssertion container(String container) {
		message.set("container", container);
		return this;
	}

	public ObservableAssertion operationList(List<Operation> operations) {
		replace(message, "Operation", operations.stream().map(o -> o.message).toList());
		return this;
	}

	protected List<String> values(String name) {
		String[] values = message.get(name).as(String[].class);
		return values == null ? List.of() : List.of(values);
	}

	private static void replace(Message message, String type, List<Message> components) {
		message.components(type).forEach(message::remove);
		components.forEach(message::add);
	}

	public static class Operation {
		private final Message message = new Message("Operation");

		public String name() {
			return message.get("name").asString();
		}

		public Operation name(String name) {
			message.set("name", name);
			return this;
		}

		public String activity() {
			return message.get("activity").asString();
		}

		public Operation activity(String activity) {
			message.set("activity", activity);
			return this;
		}

		public Operation procedureList(List<Procedure> procedures) {
			replace(message, "Procedure", procedures.stream().map(p -> p.message).toList());
			return this;
		}

		public static class Procedure {
			private final Message message = new Message("Procedure");

			public Procedure name(String name) {
				message.set("name", name);
				return this;
			}

			public Procedure returnType(String returnType) {
				message.set("returnType", returnType);
				return this;
			}

			public Procedure description(String description) {
				message.set("description", description);
				return this;
			}

			public Procedure parameterList(List<Parameter> parameters) {
				replace(message, "Parameter", parameters.stream().map(p -> p.message).toList());
				return this;
			}

			public static class Parameter {
				private final Message message = new Message("Parameter");

				public Parameter name(String name) {
					message.set("name", name);
					return this;
				}

				public Parameter type(String type) {
					message.set("type", type);
					return this;
				}
			}
		}
	}
}
