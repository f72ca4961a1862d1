/*
 * Serves a request for the status of one process. A new GetProcessStatusAction receives the shared
 * box, a per-request context and the "process" path value. Its ProcessStatus result is passed to
 * ResponseAdapter and written back through the manager. Filling always happens before execution,
 * and execution follows even if the path value could not be read.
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
import io.mitenix.consul.box.actions.GetProcessStatusAction;
import io.mitenix.consul.box.schemas.ProcessStatus;

public class GetProcessStatusResource implements Resource {
	private ConsulBox box;
	private SparkManager<SparkPushService> manager;

	public GetProcessStatusResource(ConsulBox box, SparkManager manager) {
		this.box = box;
		this.manager = manager;
	}

	@Override
	public void execute() throws AlexandriaException {
		write(fill(new GetProcessStatusAction()).execute());
	}

	private GetProcessStatusAction fill(GetProcessStatusAction action) throws AlexandriaException {
		action.box = box;
		action.context = context();
		try {
			action.process = RequestAdapter.adapt(manager.fromPath("process"), String.class);
		} catch (Throwable e) {
			action.onMalformedRequest(e);
		}
		return action;
	}

	private void write(ProcessStatus object) {
		manager.write(ResponseAdapter.adapt(object));
	}

	/**
	 * The "ip" entry carries the requesting address from manager.ip() into the action's context.
	 */
	private SparkContext context() {
		final SparkContext context = new SparkContext(manager);
		context.put("ip", manager.ip());
		return context;
	}
}
