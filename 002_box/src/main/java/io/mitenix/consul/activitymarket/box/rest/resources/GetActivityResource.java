/*
 * Serves a single activity. execute builds a GetActivityAction, copies the box, a new SparkContext
 * and the "name" and "version" path values into it, runs it, and writes the adapted Activity. Bad
 * path values end in BadRequest before the action's cache is consulted.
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
import io.mitenix.consul.activitymarket.box.actions.GetActivityAction;
import io.mitenix.consul.activitymarket.box.schemas.Activity;

public class GetActivityResource implements Resource {
    private ActivityMarketBox box;
	private SparkManager<SparkPushService> manager;


	public GetActivityResource(ActivityMarketBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new GetActivityAction()).execute());
	}

	private GetActivityAction fill(GetActivityAction action) throws AlexandriaException {
        action.box = this.box;
		action.context = context();
		// A failure reading either path value lands here. onMalformedRequest always throws, so the
		// return below is reached only when both values were read. If "name" fails, "version" is
		// never read.
		try {
			action.name = RequestAdapter.adapt(manager.fromPath("name"), String.class);
			action.version = RequestAdapter.adapt(manager.fromPath("version"), String.class);
		} catch (Throwable e) {
			action.onMalformedRequest(e);
		}
		return action;
	}

	/**
	 * The Activity may be the same instance held in the action's shared cache, so it is serialized
	 * rather than changed.
	 */
	private void write(Activity object) {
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
