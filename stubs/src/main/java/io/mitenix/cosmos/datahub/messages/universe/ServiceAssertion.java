// Stand-in for the datahub ontology's ServiceAssertion (not available): a service.
package io.mitenix.cosmos.datahub.messages.universe;

import java.util.List;

public class ServiceAssertion extends ObservableAssertion {

	public ServiceAssertion(String ss, String id) {
		super("ServiceAssertion", ss, id);
	}

	@Override
	public ServiceAssertion tags(List<String> tags) {
		return (ServiceAssertion) super.tags(tags);
	}

	@Override
	public ServiceAssertion model(String model) {
		return (ServiceAssertion) super.model(model);
	}

	@Override
	public ServiceAssertion label(String label) {
		return (ServiceAssertion) super.label(label);
	}

	@Override
	public ServiceAssertion observer(String observer) {
		return (ServiceAssertion) super.observer(observer);
	}

	@Override
	public ServiceAssertion container(String container) {
		return (ServiceAssertion) super.container(container);
	}
}
