/*
 * Serves the list of container versions. execute builds a GetContainerVersionsAction, gives it the
 * box and a fresh SparkContext, runs it, and writes the returned strings through ResponseAdapter
 * to the SparkManager. No request values are read, so nothing here leads to BadRequest.
 */
package io.mitenix.consul.activitymarket.box.rest.resources;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.http.spark.SparkManager;
import io.mitenix.alexandria.http.spark.SparkPushService;
import io.mitenix.alexandria.rest.Resource;
import io.mitenix.alexandria.rest.ResponseAdapter;
import io.mitenix.consul.activitymarket.box.ActivityMarketBox;
import io.mitenix.consul.activitymarket.box.actions.GetContainerVersionsAction;

import java.util.List;

public class GetContainerVersionsResource implements Resource {
    private ActivityMarketBox box;
	private SparkManager<SparkPushService> manager;


	public GetContainerVersionsResource(ActivityMarketBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new GetContainerVersionsAction()).execute());
	}

	/**
	 * The fill step only sets box and context, and the action reads neither of them.
	 */
	private GetContainerVersionsAction fill(GetContainerVersionsAction action) throws AlexandriaException {
        action.box = this.box;
		action.context = context();
		return action;
	}

	private void write(List<String> object) {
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
