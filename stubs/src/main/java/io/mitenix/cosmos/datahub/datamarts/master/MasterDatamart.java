// Stand-in for the datahub's master datamart (not available): entities kept from the assertions published and
// status reels from the statuses published, first read from an optional seed file of messages.
package io.mitenix.cosmos.datahub.datamarts.master;

import io.mitenix.alexandria.message.Message;
import io.mitenix.alexandria.message.MessageReader;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Appliance;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Application;
import io.mitenix.cosmos.datahub.datamarts.master.entities.ApplicationJava;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Hardware;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Service;
import io.mitenix.ness.master.Datamart;
import io.mitenix.sumus.chronos.State;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class MasterDatamart {
	private final Map<String, MasterEntity> entities = new ConcurrentHashMap<>();
	private final Map<String, ReelNode> reels = new ConcurrentHashMap<>();
	private final List<Datamart.EntityListener> listeners = new CopyOnWriteArrayList<>();

	public MasterDatamart(File seed) throws IOException {
		if (seed == null) return;
		MessageReader reader = new MessageReader(Files.readString(seed.toPath()));
		for (Message message = reader.next(); message != null; message = reader.next()) record(message);
	}

	/**
	 * An assertion (or a seeded Model) becomes the entity of its id; a Status turns its signals On and the
	 * other signals of its group Off in the reel of its observable. Anything else is not kept.
	 */
	public void record(Message message) {
		String type = message.type();
		if (type.equals("Status"))
			reels.computeIfAbsent(message.get("observable").asString(), k -> new ReelNode()).update(message);
		else if (type.endsWith("Assertion") || type.equals("Model")) {
			MasterEntity entity = entity(new MessageReader(message.toString()).next());
			boolean created = entities.put(entity.id(), entity) == null;
			listeners.forEach(l -> {
				if (created) l.onCreate(entity);
				else l.onUpdate(entity);
			});
		}
	}

	private static MasterEntity entity(Message message) {
		return switch (message.type()) {
			case "ApplicationAssertion" -> new Application(message);
			case "ApplicationJavaAssertion" -> new ApplicationJava(message);
			case "ApplianceAssertion" -> new Appliance(message);
			case "HardwareAssertion" -> new Hardware(message);
			case "ServiceAssertion" -> new Service(message);
			case "Model" -> new MasterEntity(message);
			default -> new Observable(message);
		};
	}

	public void addEntityListener(Datamart.EntityListener listener) {
		listeners.add(listener);
	}

	public void remove(String id) {
		MasterEntity entity = entities.remove(id);
		if (entity != null) listeners.forEach(l -> l.onRemove(entity));
	}

	public Stream<? extends MasterEntity> models() {
		return entities.values().stream().filter(e -> e.message.type().equals("Model"));
	}

	public Stream<Application> applications() {
		return all(Application.class);
	}

	public Optional<Application> application(Predicate<Application> condition) {
		return applications().filter(condition).findFirst();
	}

	public Stream<ApplicationJava> applicationJavas() {
		return all(ApplicationJava.class);
	}

	public ApplicationJava applicationJava(String id) {
		return one(ApplicationJava.class, id);
	}

	public Stream<Appliance> appliances() {
		return all(Appliance.class);
	}

	public Appliance appliance(String id) {
		return one(Appliance.class, id);
	}

	public Stream<Hardware> hardwares() {
		return all(Hardware.class);
	}

	public Hardware hardware(String id) {
		return one(Hardware.class, id);
	}

	public Service service(String id) {
		return one(Service.class, id);
	}

	public Observable observable(String id) {
		return one(Observable.class, id);
	}

	public ReelNode statusReel(String id) {
		return reels.getOrDefault(id, new ReelNode());
	}

	private <T> Stream<T> all(Class<T> type) {
		return entities.values().stream().filter(type::isInstance).map(type::cast);
	}

	private <T> T one(Class<T> type, String id) {
		MasterEntity entity = id == null ? null : entities.get(id);
		return type.isInstance(entity) ? type.cast(entity) : null;
	}

	public static class ReelNode {
		private final Map<String, Map<String, Shot>> groups = new ConcurrentHashMap<>();

		public boolean exists() {
			return !groups.isEmpty();
		}

		/**
		 * A signal never shot in an existing reel is Off.
		 */
		public Shot lastShotOf(String signal) throws ReelNotAvailableException {
			if (!exists()) throw new ReelNotAvailableException();
			return groups.values().stream().map(g -> g.get(signal)).filter(s -> s != null).findFirst().orElse(new Shot(signal, State.Off));
		}

		public Collection<Shot> lastShots(String group) throws ReelNotAvailableException {
			if (!exists()) throw new ReelNotAvailableException();
			return groups.getOrDefault(group, Map.of()).values();
		}

		public State stateOf(String signal) throws ReelNotAvailableException {
			return lastShotOf(signal).state;
		}

		private synchronized void update(Message status) {
			String[] on = status.get("signals").as(String[].class);
			List<String> signals = on == null ? List.of() : List.of(on);
			Map<String, Shot> group = groups.computeIfAbsent(status.get("group").asString(), k -> new ConcurrentHashMap<>());
			group.replaceAll((signal, shot) -> signals.contains(signal) || shot.state == State.Off ? shot : new Shot(signal, State.Off));
			signals.forEach(s -> group.put(s, new Shot(s, State.On)));
		}
	}

	public static class Shot {
		public final String signal;
		public final State state;

		private Shot(String signal, State state) {
			this.signal = signal;
			this.state = state;
		}
	}

	public static class ReelNotAvailableException extends Exception {
		private ReelNotAvailableException() {
			super("No status reel");
		}
	}
}
