/*
 * Typed view over an Operations event whose message holds a list of Operation child components.
 * operationList() builds a cached ArrayList from those components and mirrors add and remove into
 * the message, so edits through the list reach the event; operationList(List) replaces the whole
 * set through that same list. Each Operation wraps its own message with keys for process id, name,
 * return type and description. A parameters key holds several strings and is edited through a list
 * rebuilt on every call.
 */
package io.mitenix.cesar.datahub.events;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.message.Message;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class Operations extends Event implements Serializable {

	private List<Operation> operationList = null;

	public Operations() {
		super("Operations");
	}

	public Operations(Event event) {
		this(event.toMessage());
	}

	public Operations(Message message) {
		super(message);
	}

	@Override
	public Operations ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public Operations ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * Built once from the Operation components present at the first call and then cached. Later
	 * calls return that same list, so components added to the message by other means are not
	 * picked up.
	 */
	public List<Operation> operationList() {
		if (this.operationList != null) return this.operationList;
		return this.operationList = new ArrayList<Operation>(message.components("Operation").stream().map(c -> new Operation(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Operation element) {
				super.add(element);
				message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Operation element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				// Only Operation arguments are handled. Removal uses Operation's inherited
				// identity equals, so the wrapper taken from this list must be passed, and true is
				// returned even if nothing matched.
				if (!(o instanceof Operation)) return false;
				super.remove(o);
				message.remove(((Operation) o).toMessage());
				return true;
			}

			@Override
			public Operation remove(int index) {
				Operation type = get(index);
				remove(type);
				return type;
			}

			@Override
			public boolean removeIf(Predicate<? super Operation> filter) {
				// Matches are collected before any removal, so the index scan runs over an
				// unchanged list; removeAll then takes each one out of both the list and the
				// message.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Operation> c) {
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends Operation> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	public Operations operationList(List<Operation> operation) {
		// Calls the getter first so the cache field is set, and iterates a copy so removing from
		// the live list does not disturb the loop; old entries leave the message before the new
		// ones are appended.
		new ArrayList<>(operationList()).forEach(v -> this.operationList.remove(v));
		this.operationList.addAll(operation);
		return this;
	}

	public static class Operation implements Serializable {

		protected Message message;

		public Operation() {
			this.message = new Message("Operation");
		}

		public Operation(Message message) {
			this.message = message;
		}

		public String processId() {
			return !message.contains("processId") ? null : message.get("processId").asString();
		}

		public String name() {
			return !message.contains("name") ? null : message.get("name").asString();
		}

		public List<String> parameters() {
			// Rebuilt from the message on every call and never cached. A missing key gives an
			// empty list, and add, remove and clear edit the parameters key directly.
			return new ArrayList<String>(message.contains("parameters") ? (Arrays.asList(message.get("parameters").as(String[].class))) : Collections.emptyList()) {
				@Override
				public boolean add(String value) {
					super.add(value);
					message.append("parameters", value);
					return true;
				}

				@Override
				public void add(int index, String element) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean remove(Object value) {
					if (!(value instanceof String)) return false;
					super.remove(value);
					message.remove("parameters", value);
					return true;
				}

				@Override
				public String remove(int index) {
					String type = get(index);
					remove(type);
					return type;
				}

				@Override
				public boolean removeIf(Predicate<? super String> filter) {
					return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
				}

				@Override
				public boolean removeAll(Collection<?> c) {
					c.forEach(this::remove);
					return true;
				}

				@Override
				public boolean addAll(Collection<? extends String> c) {
					c.forEach(this::add);
					return true;
				}

				@Override
				public boolean addAll(int index, Collection<? extends String> c) {
					throw new UnsupportedOperationException();
				}

				@Override
				public void clear() {
					// Removes the key outright, so parameters() afterwards returns an empty list.
					super.clear();
					message.remove("parameters");
				}
			};
		}

		public String returnType() {
			return !message.contains("returnType") ? null : message.get("returnType").asString();
		}

		public String description() {
			return !message.contains("description") ? null : message.get("description").asString();
		}

		public Operation processId(String processId) {
			if (processId == null) this.message.remove("processId");
			else this.message.set("processId", processId);
			return this;
		}

		public Operation name(String name) {
			if (name == null) this.message.remove("name");
			else this.message.set("name", name);
			return this;
		}

		/**
		 * Drops the key and appends each value in order; an empty list leaves the key absent.
		 */
		public Operation parameters(List<String> parameters) {
			this.message.remove("parameters");
			parameters.forEach(v -> this.message.append("parameters", v));
			return this;
		}

		public Operation returnType(String returnType) {
			if (returnType == null) this.message.remove("returnType");
			else this.message.set("returnType", returnType);
			return this;
		}

		public Operation description(String description) {
			if (description == null) this.message.remove("description");
			else this.message.set("description", description);
			return this;
		}

		/**
		 * Returns the wrapped message itself, which operationList adds to or removes from the
		 * Operations message.
		 */
		public Message toMessage() {
			return message;
		}

	}

	@Override
	public Message toMessage() {
		return super.toMessage();
	}

}
