// Stand-in for the alexandria framework's box base class (not available): the lifecycle lives in subclasses.
package io.mitenix.alexandria.core;

public abstract class Box {
	protected Box owner;

	public abstract BoxConfiguration configuration();

	public abstract Box put(Object o);

	public abstract Box start();

	public abstract void stop();

	public void startServices() {
	}

	public void stopServices() {
	}

	public void beforeStart() {
	}

	public void afterStart() {
	}

	public void beforeStop() {
	}

	public void afterStop() {
	}
}
