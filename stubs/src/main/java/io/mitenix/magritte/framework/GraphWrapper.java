// Stand-in for the graph framework's typed view of a graph (not available): told of every node added or removed.
package io.mitenix.magritte.framework;

public abstract class GraphWrapper {

	public abstract void update();

	protected abstract void addNode$(Node node);

	protected abstract void removeNode$(Node node);
}
