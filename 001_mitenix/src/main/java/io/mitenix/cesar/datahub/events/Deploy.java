/*
 * Typed view over a Deploy event message: every getter reads a key or child component of the
 * underlying Message, and every setter writes it back and returns this so calls chain. The scalar
 * fields id, classpathPrefix, artifact and mainClass live as keys, while Requirements,
 * JVMParameter, Parameter and Artifactory entries live as child components, each wrapped by a
 * nested class holding its own Message. The list getters build a cached ArrayList whose add and
 * remove also edit the message, so changes made through the list reach the event. Requirements
 * carries its own cached list of SyncFileToServer entries, whose targetServers key holds several
 * strings edited through a similar list.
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

public class Deploy extends Event implements Serializable {

	private List<Requirements> requirementsList = null;
	/**
	 * This and the next two fields cache the list getters below; each stays null until its getter
	 * first runs, after which the same list object is returned and kept in step with the message.
	 */
	private List<JVMParameter> jVMParameterList = null;
	private List<Parameter> parameterList = null;
	private List<Artifactory> artifactoryList = null;

	public Deploy() {
		super("Deploy");
	}

	/**
	 * Rewraps the message of any event, so a generic Event can be read through the typed getters
	 * here.
	 */
	public Deploy(Event event) {
		this(event.toMessage());
	}

	public Deploy(Message message) {
		super(message);
	}

	/**
	 * Overridden only to narrow the return type to Deploy, so the ts and ss calls can sit in the
	 * same fluent chain as the Deploy setters.
	 */
	@Override
	public Deploy ts(Instant ts) {
		super.ts(ts);
		return this;
	}

	@Override
	public Deploy ss(String ss) {
		super.ss(ss);
		return this;
	}

	/**
	 * Returns null when the key is absent rather than asking the message for a missing key; the
	 * other string getters follow the same pattern.
	 */
	public String id() {
		return !message.contains("id") ? null : message.get("id").asString();
	}

	public String classpathPrefix() {
		return !message.contains("classpathPrefix") ? null : message.get("classpathPrefix").asString();
	}

	public String artifact() {
		return !message.contains("artifact") ? null : message.get("artifact").asString();
	}

	public String mainClass() {
		return !message.contains("mainClass") ? null : message.get("mainClass").asString();
	}

	/**
	 * Only the first Requirements component is read, and a fresh wrapper is built on each call, so
	 * the wrapper's own cached list does not survive between calls.
	 */
	public Requirements requirements() {
		List<Message> components = message.components("Requirements");
		return components.isEmpty() ? null : new Requirements(components.get(0));
	}

	/**
	 * Built once from the JVMParameter components present at the first call and then cached.
	 * Components added to the message by other means after that are not seen by the cached list.
	 */
	public List<JVMParameter> jVMParameterList() {
		if (this.jVMParameterList != null) return this.jVMParameterList;
		return this.jVMParameterList = new ArrayList<JVMParameter>(message.components("JVMParameter").stream().map(c -> new JVMParameter(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(JVMParameter element) {
				// The local list is updated before the message, and true is returned whatever the
				// outcome.
				super.add(element);
				message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, JVMParameter element) {
				// Positioned inserts are rejected because components reach the message only
				// through message.add, which takes no position.
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				// Anything that is not a JVMParameter is ignored with false. Matching uses the
				// equals that JVMParameter inherits, which compares identity, so the very wrapper
				// taken from this list must be passed. True is returned even if nothing matched.
				if (!(o instanceof JVMParameter)) return false;
				super.remove(o);
				message.remove(((JVMParameter) o).toMessage());
				return true;
			}

			@Override
			public JVMParameter remove(int index) {
				// Routes through remove(Object) so the component also leaves the message, then
				// returns the element that was at that index.
				JVMParameter type = get(index);
				remove(type);
				return type;
			}

			@Override
			public boolean removeIf(Predicate<? super JVMParameter> filter) {
				// Matches are gathered into a separate list first and removed afterwards, so the
				// index scan never runs over a shrinking list. Example: with A, B, C and a filter
				// matching B, the scan collects [B], and only then removeAll drops B from both the
				// list and the message.
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				// Each element goes through remove(Object), which keeps the message in step; the
				// result is always true, even when nothing was removed.
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends JVMParameter> c) {
				// Each element goes through add, so every one is also appended to the message.
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends JVMParameter> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Same mirrored, cached list as jVMParameterList, over Parameter components.
	 */
	public List<Parameter> parameterList() {
		if (this.parameterList != null) return this.parameterList;
		return this.parameterList = new ArrayList<Parameter>(message.components("Parameter").stream().map(c -> new Parameter(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Parameter element) {
				super.add(element);
				message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Parameter element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				if (!(o instanceof Parameter)) return false;
				super.remove(o);
				message.remove(((Parameter) o).toMessage());
				return true;
			}

			@Override
			public Parameter remove(int index) {
				Parameter type = get(index);
				remove(type);
				return type;
			}

			@Override
			public boolean removeIf(Predicate<? super Parameter> filter) {
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Parameter> c) {
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends Parameter> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	/**
	 * Same mirrored, cached list as jVMParameterList, over Artifactory components.
	 */
	public List<Artifactory> artifactoryList() {
		if (this.artifactoryList != null) return this.artifactoryList;
		return this.artifactoryList = new ArrayList<Artifactory>(message.components("Artifactory").stream().map(c -> new Artifactory(c)).collect(Collectors.toList())) {
			@Override
			public boolean add(Artifactory element) {
				super.add(element);
				message.add(element.toMessage());
				return true;
			}

			@Override
			public void add(int index, Artifactory element) {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean remove(Object o) {
				if (!(o instanceof Artifactory)) return false;
				super.remove(o);
				message.remove(((Artifactory) o).toMessage());
				return true;
			}

			@Override
			public Artifactory remove(int index) {
				Artifactory type = get(index);
				remove(type);
				return type;
			}

			@Override
			public boolean removeIf(Predicate<? super Artifactory> filter) {
				return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
			}

			@Override
			public boolean removeAll(Collection<?> c) {
				c.forEach(this::remove);
				return true;
			}

			@Override
			public boolean addAll(Collection<? extends Artifactory> c) {
				c.forEach(this::add);
				return true;
			}

			@Override
			public boolean addAll(int index, Collection<? extends Artifactory> c) {
				throw new UnsupportedOperationException();
			}
		};
	}

	public Deploy id(String id) {
		// A null id removes the key, so id() then reports null; the other string setters work the
		// same way.
		if (id == null) this.message.remove("id");
		else this.message.set("id", id);
		return this;
	}

	public Deploy classpathPrefix(String classpathPrefix) {
		if (classpathPrefix == null) this.message.remove("classpathPrefix");
		else this.message.set("classpathPrefix", classpathPrefix);
		return this;
	}

	public Deploy artifact(String artifact) {
		if (artifact == null) this.message.remove("artifact");
		else this.message.set("artifact", artifact);
		return this;
	}

	public Deploy mainClass(String mainClass) {
		if (mainClass == null) this.message.remove("mainClass");
		else this.message.set("mainClass", mainClass);
		return this;
	}

	/**
	 * Every existing Requirements component is removed first, so at most one remains afterwards;
	 * passing null just clears them.
	 */
	public Deploy requirements(Requirements requirements) {
		this.message.components("Requirements").forEach(v -> this.message.remove(v));
		if (requirements != null) this.message.add(requirements.toMessage());
		return this;
	}

	public Deploy jVMParameterList(List<JVMParameter> jVMParameter) {
		// The getter runs first so the cache field is set before it is dereferenced. Copying it
		// lets elements leave the live list without disturbing the loop. Old entries leave both
		// the list and the message before the new ones are appended, and a null argument fails in
		// addAll only after the old entries are gone.
		new ArrayList<>(jVMParameterList()).forEach(v -> this.jVMParameterList.remove(v));
		this.jVMParameterList.addAll(jVMParameter);
		return this;
	}

	/**
	 * Same replace-all sequence as jVMParameterList(List), for Parameter entries.
	 */
	public Deploy parameterList(List<Parameter> parameter) {
		new ArrayList<>(parameterList()).forEach(v -> this.parameterList.remove(v));
		this.parameterList.addAll(parameter);
		return this;
	}

	/**
	 * Same replace-all sequence as jVMParameterList(List), for Artifactory entries.
	 */
	public Deploy artifactoryList(List<Artifactory> artifactory) {
		new ArrayList<>(artifactoryList()).forEach(v -> this.artifactoryList.remove(v));
		this.artifactoryList.addAll(artifactory);
		return this;
	}

	/**
	 * Wrapper around a Requirements child message, holding memory bounds as keys and
	 * SyncFileToServer entries as child components of its own message.
	 */
	public static class Requirements implements Serializable {

		/**
		 * Cache for syncFileToServerList(); it belongs to this wrapper instance only.
		 */
		private List<SyncFileToServer> syncFileToServerList = null;
		protected Message message;

		public Requirements() {
			this.message = new Message("Requirements");
		}

		public Requirements(Message message) {
			this.message = message;
		}

		/**
		 * Reads without a presence check, unlike the string getters, so a missing key is handed
		 * straight to Message.get; maxMemory behaves the same.
		 */
		public Integer minMemory() {
			return message.get("minMemory").asInteger();
		}

		public Integer maxMemory() {
			return message.get("maxMemory").asInteger();
		}

		/**
		 * Cached, mirrored list over SyncFileToServer components, built like the Deploy lists but
		 * editing this Requirements message.
		 */
		public List<SyncFileToServer> syncFileToServerList() {
			if (this.syncFileToServerList != null) return this.syncFileToServerList;
			return this.syncFileToServerList = new ArrayList<SyncFileToServer>(message.components("SyncFileToServer").stream().map(c -> new SyncFileToServer(c)).collect(Collectors.toList())) {
				@Override
				public boolean add(SyncFileToServer element) {
					super.add(element);
					message.add(element.toMessage());
					return true;
				}

				@Override
				public void add(int index, SyncFileToServer element) {
					throw new UnsupportedOperationException();
				}

				@Override
				public boolean remove(Object o) {
					if (!(o instanceof SyncFileToServer)) return false;
					super.remove(o);
					message.remove(((SyncFileToServer) o).toMessage());
					return true;
				}

				@Override
				public SyncFileToServer remove(int index) {
					SyncFileToServer type = get(index);
					remove(type);
					return type;
				}

				@Override
				public boolean removeIf(Predicate<? super SyncFileToServer> filter) {
					return removeAll(IntStream.range(0, size()).filter(i -> filter.test(get(i))).mapToObj(this::get).collect(Collectors.toList()));
				}

				@Override
				public boolean removeAll(Collection<?> c) {
					c.forEach(this::remove);
					return true;
				}

				@Override
				public boolean addAll(Collection<? extends SyncFileToServer> c) {
					c.forEach(this::add);
					return true;
				}

				@Override
				public boolean addAll(int index, Collection<? extends SyncFileToServer> c) {
					throw new UnsupportedOperationException();
				}
			};
		}

		/**
		 * Unlike the string setters, this has no null branch: the value, null included, goes
		 * straight to message.set, and maxMemory does the same.
		 */
		public Requirements minMemory(Integer minMemory) {
			this.message.set("minMemory", minMemory);
			return this;
		}

		public Requirements maxMemory(Integer maxMemory) {
			this.message.set("maxMemory", maxMemory);
			return this;
		}

		/**
		 * Replaces every SyncFileToServer entry, calling the getter first so the cache field is
		 * set before it is used.
		 */
		public Requirements syncFileToServerList(List<SyncFileToServer> syncFileToServer) {
			new ArrayList<>(syncFileToServerList()).forEach(v -> this.syncFileToServerList.remove(v));
			this.syncFileToServerList.addAll(syncFileToServer);
			return this;
		}


		/**
		 * Wrapper for one SyncFileToServer child: a directory key plus a targetServers key holding
		 * several strings.
		 */
		public static class SyncFileToServer implements Serializable {

			protected Message message;

			public SyncFileToServer() {
				this.message = new Message("SyncFileToServer");
			}

			public SyncFileToServer(Message message) {
				this.message = message;
			}

			public String directory() {
				return !message.contains("directory") ? null : message.get("directory").asString();
			}

			/**
			 * Unlike the component lists, this one is rebuilt from the message on every call and
			 * never cached; an absent key yields an empty list.
			 */
			public List<String> targetServers() {
				return new ArrayList<String>(message.contains("targetServers") ? (Arrays.asList(message.get("targetServers").as(String[].class))) : Collections.emptyList()) {
					@Override
					public boolean add(String value) {
						super.add(value);
						message.append("targetServers", value);
						return true;
					}

					@Override
					public void add(int index, String element) {
						throw new UnsupportedOperationException();
					}

					@Override
					public boolean remove(Object value) {
						// Non-string values are ignored with false; otherwise the first equal
						// string leaves the local list and the value is removed from the message
						// key.
						if (!(value instanceof String)) return false;
						super.remove(value);
						message.remove("targetServers", value);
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
						// Clearing removes the whole key rather than each value, so a later
						// targetServers() sees it as absent and returns an empty list.
						super.clear();
						message.remove("targetServers");
					}
				};
			}

			public SyncFileToServer directory(String directory) {
				if (directory == null) this.message.remove("directory");
				else this.message.set("directory", directory);
				return this;
			}

			/**
			 * Drops the key, then appends each value in order. An empty list leaves no key at all,
			 * and a null list fails after the old values are gone.
			 */
			public SyncFileToServer targetServers(List<String> targetServers) {
				this.message.remove("targetServers");
				targetServers.forEach(v -> this.message.append("targetServers", v));
				return this;
			}

			/**
			 * Returns the wrapped message itself, which the parent list adds to or removes from
			 * its own message.
			 */
			public Message toMessage() {
				return message;
			}

		}

		public Message toMessage() {
			return message;
		}

	}

	/**
	 * Wrapper for one JVMParameter child holding a single value key.
	 */
	public static class JVMParameter implements Serializable {

		protected Message message;

		public JVMParameter() {
			this.message = new Message("JVMParameter");
		}

		public JVMParameter(Message message) {
			this.message = message;
		}

		public String value() {
			return !message.contains("value") ? null : message.get("value").asString();
		}

		public JVMParameter value(String value) {
			if (value == null) this.message.remove("value");
			else this.message.set("value", value);
			return this;
		}

		public Message toMessage() {
			return message;
		}

	}

	/**
	 * Wrapper for one Parameter child holding name and value keys.
	 */
	public static class Parameter implements Serializable {

		protected Message message;

		public Parameter() {
			this.message = new Message("Parameter");
		}

		public Parameter(Message message) {
			this.message = message;
		}

		public String name() {
			return !message.contains("name") ? null : message.get("name").asString();
		}

		public String value() {
			return !message.contains("value") ? null : message.get("value").asString();
		}

		public Parameter name(String name) {
			if (name == null) this.message.remove("name");
			else this.message.set("name", name);
			return this;
		}

		public Parameter value(String value) {
			if (value == null) this.message.remove("value");
			else this.message.set("value", value);
			return this;
		}

		public Message toMessage() {
			return message;
		}

	}

	/**
	 * Wrapper for one Artifactory child holding id, url, user and password keys.
	 */
	public static class Artifactory implements Serializable {

		protected Message message;

		public Artifactory() {
			this.message = new Message("Artifactory");
		}

		public Artifactory(Message message) {
			this.message = message;
		}

		public String id() {
			return !message.contains("id") ? null : message.get("id").asString();
		}

		public String url() {
			return !message.contains("url") ? null : message.get("url").asString();
		}

		public String user() {
			return !message.contains("user") ? null : message.get("user").asString();
		}

		public String password() {
			return !message.contains("password") ? null : message.get("password").asString();
		}

		public Artifactory id(String id) {
			if (id == null) this.message.remove("id");
			else this.message.set("id", id);
			return this;
		}

		public Artifactory url(String url) {
			if (url == null) this.message.remove("url");
			else this.message.set("url", url);
			return this;
		}

		public Artifactory user(String user) {
			if (user == null) this.message.remove("user");
			else this.message.set("user", user);
			return this;
		}

		public Artifactory password(String password) {
			if (password == null) this.message.remove("password");
			else this.message.set("password", password);
			return this;
		}

		public Message toMessage() {
			return message;
		}

	}

	@Override
	public Message toMessage() {
		return super.toMessage();
	}

}
