/*
 * Layer describing a server: its id, disk size, memory size, ip and deployment scope. Values reach
 * the fields two ways: load$ converts raw stored values with the framework loaders, while set$
 * takes values that are already typed, as AbstractGraph.Create.info passes them. variables$ works
 * the other way and exposes each field as a one-element list. The fluent setters write only the
 * Java fields and do not pass through set$.
 */
package io.mitenix.consul.graph;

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
	protected String serverId;
	protected long diskSize;
	protected double memorySize;
	protected String ip;
	protected Scope scope;

	/**
	 * Scope values are matched by name when WordLoader reads them in load$.
	 */
	public enum Scope {
		DEV, PRE, EXP, DEMO
	}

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

	@Override
	protected Map<String, List<?>> variables$() {
		// LinkedHashMap keeps the variables in a fixed order, and each list is a mutable ArrayList
		// rather than the immutable singleton.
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
		// Only the first value of each list is kept, and an empty list makes get(0) throw. Names
		// are matched ignoring case, and a name that matches none of them is handled only by the
		// superclass.
		super.load$(name, values);
		if(name.equalsIgnoreCase("serverId"))
			this.serverId = StringLoader.load(values, this).get(0);
		else if(name.equalsIgnoreCase("diskSize"))
			this.diskSize = LongLoader.load(values, this).get(0);
		else if(name.equalsIgnoreCase("memorySize"))
			this.memorySize = DoubleLoader.load(values, this).get(0);
		else if(name.equalsIgnoreCase("ip"))
			this.ip = StringLoader.load(values, this).get(0);
		else if(name.equalsIgnoreCase("scope"))
			this.scope = WordLoader.load(values, Scope.class, this).get(0);
	}

	@Override
	protected void set$(String name, List<?> values) {
		// The superclass sees the values before the fields change.
		super.set$(name, values);
		if(name.equalsIgnoreCase("serverId"))
			this.serverId = (String) values.get(0);
		else if(name.equalsIgnoreCase("diskSize"))
			this.diskSize = (long) values.get(0);
		else if(name.equalsIgnoreCase("memorySize"))
			this.memorySize = (double) values.get(0);
		else if(name.equalsIgnoreCase("ip"))
			this.ip = (String) values.get(0);
		else if(name.equalsIgnoreCase("scope"))
			this.scope = (Scope) values.get(0);
	}

	/**
	 * Reaches the owning graph through the node's core graph and views it as a ConsulGraph.
	 */
	public ConsulGraph graph() {
		return this.core$().graph().as(ConsulGraph.class);
	}

}
