/*
 * Serves the activity listing. execute builds a GetActivitiesAction, fills it with the box and a
 * fresh SparkContext, runs it, and writes the adapted result through the SparkManager. No path or
 * query values are read, so filling cannot fail on input.
 */
package io.mitenix.consul.activitymarket.box.rest.resources;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.http.spark.SparkManager;
import io.mitenix.alexandria.http.spark.SparkPushService;
import io.mitenix.alexandria.rest.Resource;
import io.mitenix.alexandria.rest.ResponseAdapter;
import io.mitenix.consul.activitymarket.box.ActivityMarketBox;
import io.mitenix.consul.activitymarket.box.actions.GetActivitiesAction;
import io.mitenix.consul.activitymarket.box.schemas.ActivityInfo;

import java.util.List;

public class GetActivitiesResource implements Resource {
    private ActivityMarketBox box;
	private SparkManager<SparkPushService> manager;


	/**
	 * The raw SparkManager argument is assigned to a typed field through an unchecked conversion.
	 */
	public GetActivitiesResource(ActivityMarketBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		// Filling happens before execute, so the action already has box and context when the
		// lookup runs.
		write(fill(new GetActivitiesAction()).execute());
	}

	private GetActivitiesAction fill(GetActivitiesAction action) throws AlexandriaException {
        action.box = this.box;
		action.context = context();
		return action;
	}

	private void write(List<ActivityInfo> object) {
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
