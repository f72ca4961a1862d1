// Stand-in for the datahub ontology's HardwareAssertion (not available): a piece of hardware.
package io.mitenix.cosmos.datahub.messages.universe;

public class HardwareAssertion extends ObservableAssertion {

	public HardwareAssertion(String ss, String id) {
		super("HardwareAssertion", ss, id);
	}

	@Override
	public HardwareAssertion model(String model) {
		return (HardwareAssertion) super.model(model);
	}

	@Override
	public HardwareAssertion label(String label) {
		return (HardwareAssertion) super.label(label);
	}

	@Override
	public HardwareAssertion observer(String observer) {
		return (HardwareAssertion) super.observer(observer);
	}
}
