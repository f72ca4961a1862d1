// Stand-in for the datahub ontology's ApplianceAssertion (not available): an appliance on the network.
package io.mitenix.cosmos.datahub.messages.universe;

import java.util.List;

public class ApplianceAssertion extends ObservableAssertion {

	public ApplianceAssertion(String ss, String id) {
		super("ApplianceAssertion", ss, id);
	}

	public boolean enabled() {
		return !"false".equals(message.get("enabled").asString());
	}

	public ApplianceAssertion sn(String sn) {
		message.set("sn", sn);
		return this;
	}

	public ApplianceAssertion ip(List<String> ip) {
		message.set("ip", ip);
		return this;
	}

	@Override
	public ApplianceAssertion tags(List<String> tags) {
		return (ApplianceAssertion) super.tags(tags);
	}

	@Override
	public ApplianceAssertion model(String model) {
		return (ApplianceAssertion) super.model(model);
	}

	@Override
	public ApplianceAssertion label(String label) {
		return (ApplianceAssertion) super.label(label);
	}

	@Override
	public ApplianceAssertion observer(String observer) {
		return (ApplianceAssertion) super.observer(observer);
	}
}
