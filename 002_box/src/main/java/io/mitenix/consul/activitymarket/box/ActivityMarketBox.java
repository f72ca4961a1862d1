/*
 * Box started by Main; all four lifecycle hooks are empty, so only inherited start and stop
 * behaviour runs.
 */
package io.mitenix.consul.activitymarket.box;

public class ActivityMarketBox extends AbstractBox {

	public ActivityMarketBox(String[] args) {
		super(args);
	}

	@Override
	public void beforeStart() {
	}

	@Override
	public void afterStart() {
	}

	@Override
	public void beforeStop() {
	}

	@Override
	public void afterStop() {
	}
}
