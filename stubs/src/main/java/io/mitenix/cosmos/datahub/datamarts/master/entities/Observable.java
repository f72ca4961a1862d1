// Stand-in for the datahub's master Observable (not available): something observed, with its observer, tags and operations.
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.alexandria.message.Message;
import io.mitenix.cosmos.datahub.datamarts.master.MasterEntity;

import java.util.List;

public class Observable extends MasterEntity {

	public Observable(Message message) {
		super(message);
	}

	public MasterEntity observer() {
		String observer = message.get("observer").asString();
		return observer == null ? null : new MasterEntity(new Message("Observer").set("id", observer));
	}

	public List<String> tags() {
		return values("tags");
	}

	public List<Operation> operationList() {
		List<Message> operations = message.components("Operation");
		return operations.isEmpty() ? null : operations.stream().map(Operation::new).toList();
	}

	public record Operation(Message message) {
		public String name() {
			return message.get("name").asString();
		}

		public String activity() {
			return message.get("activity").asString();
		}

		public List<Procedure> procedureList() {
			List<Message> procedures = message.components("Procedure");
			return procedures.isEmpty() ? null : procedures.stream().map(Procedure::new).toList();
		}

		public record Procedure(Message message) {
			public String name() {
				return message.get("name").asString();
			}

			public String returnType() {
				return message.get("returnType").asString();
			}

			public String description() {
				return message.get("description").asString();
			}

			public List<Parameter> parameterList() {
				List<Message> parameters = message.components("Parameter");
				return parameters.isEmpty() ? null : parameters.stream().map(Parameter::new).toList();
			}

			public record Parameter(Message message) {
				public String name() {
					return message.get("name").asString();
				}

				public String type() {
					return message.get("type").asString();
				}
			}
		}
	}
}
