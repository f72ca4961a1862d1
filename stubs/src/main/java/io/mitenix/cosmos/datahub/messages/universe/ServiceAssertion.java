// Stand-in for the datahub ontology's ServiceAssertion (not available): a service.
package io.mitenix.cosmos.datahub.messages.universe;

public class ServiceAssertion extends ObservableAssertion {

	public ServiceAssertion(String ss, String id) {
		super("ServiceAssertion", ss, id);
	}

	@Override
	public ServiceAssertion observer(String observer) {
		return (ServiceAssertion) super.observer(observer);
	}
}
