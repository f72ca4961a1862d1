/*
 * Registers one Jmx bean for the box under the name Jmx and returns the JMX server after init.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.jmx.JMXServer;
import io.mitenix.consul.box.jmx.Jmx;

import java.util.Map;

public class JMXJmx {

	public JMXServer init(ConsulBox box) {
		return new JMXServer(Map.of("Jmx", new Jmx(box))).init();
	}
}
