/*
 * Serves one container by version. execute creates a GetContainerAction, fills in the box, a new
 * SparkContext and the "version" path value, runs it, and writes the adapted Container. A value
 * that cannot be read from the path aborts with BadRequest before any connector call.
 */
package io.mitenix.consul.activitymarket.box.rest.resources;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.http.spark.SparkManager;
import io.mitenix.alexandria.http.spark.SparkPushService;
import io.mitenix.alexandria.rest.RequestAdapter;
import io.mitenix.alexandria.rest.Resource;
import io.mitenix.alexandria.rest.ResponseAdapter;
import io.mitenix.consul.activitymarket.box.ActivityMarketBox;
import io.mitenix.consul.activitymarket.box.actions.GetContainerAction;
import io.mitenix.consul.activitymarket.box.schemas.Container;

public class GetContainerResource implements Resource {
    private ActivityMarketBox box;
	private SparkManager<SparkPushService> manager;


	public GetContainerResource(ActivityMarketBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new GetContainerAction()).execute());
	}

	private GetContainerAction fill(GetContainerAction action) throws AlexandriaException {
        action.box = this.box;
		action.context = context();
		// RequestAdapter turns the raw path segment into a String. Any Throwable, not only an
		// adapter error, is routed to onMalformedRequest, which always throws a BadRequest.
		try {
			action.version = RequestAdapter.adapt(manager.fromPath("version"), String.class);
		} catch (Throwable e) {
			action.onMalformedRequest(e);
		}
		return action;
	}

	private void write(Container object) {
		manager.write(ResponseAdapter.adapt(object));
	}

	/**
	 * Each request gets a new context that carries the client address under the key "ip".
	 */
	private SparkContext context() {
		SparkContext context = new SparkContext(manager);
		context.put("ip", manager.ip());
		return context;
	}

}
