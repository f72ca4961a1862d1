/*
 * Handles a request that applies an operation to a process. A new PostProcessStatusAction gets the
 * shared box, a per-request context, "process" from the path, and "operation" and "debugging" from
 * the query string. Its Integer result is written back through ResponseAdapter. The action
 * executes after fill even when reading the request values failed.
 */
package io.mitenix.consul.box.rest.resources;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.http.spark.SparkManager;
import io.mitenix.alexandria.http.spark.SparkPushService;
import io.mitenix.alexandria.rest.RequestAdapter;
import io.mitenix.alexandria.rest.Resource;
import io.mitenix.alexandria.rest.ResponseAdapter;
import io.mitenix.consul.box.ConsulBox;
import io.mitenix.consul.box.actions.PostProcessStatusAction;

public class PostProcessStatusResource implements Resource {
	private ConsulBox box;
	private SparkManager<SparkPushService> manager;

	public PostProcessStatusResource(ConsulBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new PostProcessStatusAction()).execute());
	}

	private PostProcessStatusAction fill(PostProcessStatusAction action) throws AlexandriaException {
		action.box = box;
		action.context = context();
		try {
			action.process = RequestAdapter.adapt(manager.fromPath("process"), String.class);
			action.operation = RequestAdapter.adapt(manager.fromQuery("operation"), String.class);
			// "debugging" is read with "false" as the fallback text, and that text is then adapted
			// to Boolean. A value that cannot be adapted throws here and goes to
			// onMalformedRequest.
			action.debugging = RequestAdapter.adapt(manager.fromQueryOrDefault("debugging", "false"), Boolean.class);
		} catch (Throwable e) {
			action.onMalformedRequest(e);
		}
		return action;
	}

	private void write(Integer object) {
		manager.write(ResponseAdapter.adapt(object));
	}

	/**
	 * Each request builds its own context with the caller's address under "ip".
	 */
	private SparkContext context() {
		final SparkContext context = new SparkContext(manager);
		context.put("ip", manager.ip());
		return context;
	}
}
