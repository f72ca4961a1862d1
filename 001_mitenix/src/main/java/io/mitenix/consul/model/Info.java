/*
 * Holds the values serverId, diskSize, memorySize, ip and scope as a layer over a graph node, with
 * scope limited to the four Scope constants. variables$ exposes the fields as named single-value
 * lists. load$ fills them by converting raw values through the loaders, and set$ fills them by
 * casting values the caller has already typed.
 */
package io.mitenix.consul.model;

import io.mitenix.magritte.framework.Layer;
import io.mitenix.magritte.framework.Node;
import io.mitenix.magritte.framework.loaders.DoubleLoader;
import io.mitenix.magritte.framework.loaders.LongLoader;
import io.mitenix.magritte.framework.loaders.StringLoader;
import io.mitenix.magritte.framework.loaders.WordLoader;
import io.mitenix.magritte.framework.tags.Terminal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Info extends Layer implements Terminal {
	public enum Scope {DEV, PRE, EXP, DEMO}
	protected String serverId;
	protected long diskSize;
	protected double memorySize;
	protected String ip;
	protected Scope scope;

	public Info(Node node) {
		super(node);
	}

	public String serverId() {
		return this.serverId;
	}

	public long diskSize() {
		return this.diskSize;
	}

	public double memorySize() {
		return this.memorySize;
	}

	public String ip() {
		return this.ip;
	}

	public Scope scope() {
		return this.scope;
	}

	public Info serverId(String value) {
		this.serverId = value;
		return this;
	}

	public Info diskSize(long value) {
		this.diskSize = value;
		return this;
	}

	public Info memorySize(double value) {
		this.memorySize = value;
		return this;
	}

	public Info ip(String value) {
		this.ip = value;
		return this;
	}

	public Info scope(Scope value) {
		this.scope = value;
		return this;
	}

	/**
	 * The LinkedHashMap keeps the declared order, and each value is a fresh mutable one-element
	 * list. Primitives come out boxed, e.g. a diskSize of 500 becomes Long 500.
	 */
	@Override
	protected Map<String, List<?>> variables$() {
		Map<String, List<?>> map = new LinkedHashMap<>();
		map.put("serverId", new ArrayList<>(Collections.singletonList(this.serverId)));
		map.put("diskSize", new ArrayList<>(Collections.singletonList(this.diskSize)));
		map.put("memorySize", new ArrayList<>(Collections.singletonList(this.memorySize)));
		map.put("ip", new ArrayList<>(Collections.singletonList(this.ip)));
		map.put("scope", new ArrayList<>(Collections.singletonList(this.scope)));
		return map;
	}

	@Override
	protected void load$(String name, List<?> values) {
		// Names are matched ignoring case, and only the first converted value is kept. An unknown
		// name is handled by the superclass alone.
		super.load$(name, values);
		if (name.equalsIgnoreCase("serverId"))
			this.serverId = StringLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("diskSize"))
			this.diskSize = LongLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("memorySize"))
			this.memorySize = DoubleLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("ip"))
			this.ip = StringLoader.load(values, this).get(0);
		else if (name.equalsIgnoreCase("scope"))
			this.scope = WordLoader.load(values, Scope.class, this).get(0);
	}

	@Override
	protected void set$(String name, List<?> values) {
		// Values are cast, not converted, so each must already have the field's boxed type.
		// diskSize needs a Long, and an Integer 500 would throw ClassCastException. An empty list
		// throws IndexOutOfBoundsException.
		super.set$(name, values);
		if (name.equalsIgnoreCase("serverId"))
			this.serverId = (String) values.get(0);
		else if (name.equalsIgnoreCase("diskSize"))
			this.diskSize = (Long) values.get(0);
		else if (name.equalsIgnoreCase("memorySize"))
			this.memorySize = (Double) values.get(0);
		else if (name.equalsIgnoreCase("ip"))
			this.ip = (String) values.get(0);
		else if (name.equalsIgnoreCase("scope"))
			this.scope = (Scope) values.get(0);
	}

	/**
	 * Returns the owning graph viewed as a ConsulGraph.
	 */
	public ConsulGraph graph() {
		return core$().graph().as(ConsulGraph.class);
	}
}
