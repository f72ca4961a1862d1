// Stand-in for the datahub ontology's QueryAssertion (not available): a statement run by a service.
package io.mitenix.cosmos.datahub.messages.universe;

public class QueryAssertion extends ObservableAssertion {

	public QueryAssertion(String ss, String id) {
		super("QueryAssertion", ss, id);
	}

	public QueryAssertion query(String query) {
		message.set("query", query);
		return this;
	}

	public QueryAssertion hash(String hash) {
		message.set("hash", hash);
		return this;
	}

	@Override
	public QueryAssertion observer(String observer) {
		return (QueryAssertion) super.observer(observer);
	}

	@Override
	public QueryAssertion container(String container) {
		return (QueryAssertion) super.container(container);
	}
}
