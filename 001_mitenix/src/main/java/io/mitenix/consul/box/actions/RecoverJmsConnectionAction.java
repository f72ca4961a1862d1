/*
 * Restarts the box's datahub connector by stopping it, waiting one second and starting it again,
 * and answers true on success.
 */
package io.mitenix.consul.box.actions;

import io.mitenix.alexandria.core.Context;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.terminal.JmsConnector;
import io.mitenix.consul.box.ConsulBox;

public class RecoverJmsConnectionAction {

	public ConsulBox box;
	public Context context = new Context();

	public Boolean execute() {
		// Any throwable is logged and turned into false, including a ClassCastException when the
		// connector is not a JmsConnector.
		try {
			((JmsConnector) box.datahubConnector()).stop();
			Thread.sleep(1000);
			((JmsConnector) box.datahubConnector()).start();
		} catch (Throwable e) {
			Logger.error(e);
			return false;
		}
		return true;
	}
}
