// Stand-in for the datahub ontology's Wireless measurement (not available).
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;

public class Wireless extends MeasurementEvent {

	public Wireless(String ss) {
		super("Wireless");
		ss(ss);
	}

	public Wireless assoc(double assoc) {
		message.set("assoc", assoc);
		return this;
	}

	public Wireless auth(double auth) {
		message.set("auth", auth);
		return this;
	}

	public Wireless dhcp(double dhcp) {
		message.set("dhcp", dhcp);
		return this;
	}

	public Wireless dns(double dns) {
		message.set("dns", dns);
		return this;
	}

	public Wireless success(double success) {
		message.set("success", success);
		return this;
	}
}
