/*
 * Registers the consul HTTP API on a Spark server: six routes covering the process list, each
 * process's parameters and each process's status. Every request builds a fresh resource object
 * from the box and the request manager and returns the result of its execute(). The same server is
 * returned so setup can be chained.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.http.AlexandriaSpark;
import io.mitenix.consul.box.rest.resources.GetProcessParameterResource;
import io.mitenix.consul.box.rest.resources.GetProcessParametersResource;
import io.mitenix.consul.box.rest.resources.GetProcessStatusResource;
import io.mitenix.consul.box.rest.resources.GetProcessesResource;
import io.mitenix.consul.box.rest.resources.PostProcessParameterResource;
import io.mitenix.consul.box.rest.resources.PostProcessStatusResource;

public class ApiRestService {

	public static AlexandriaSpark setup(AlexandriaSpark server, ConsulBox box) {

		// :process and :name are path parameters; the parameter list and a single parameter are
		// separate routes, and GET and POST on one path map to different resources.
		server.route("/processes/:process/parameters").get(manager -> new GetProcessParametersResource(box, manager).execute());
		server.route("/processes/:process/parameters/:name").post(manager -> new PostProcessParameterResource(box, manager).execute());
		server.route("/processes/:process/parameters/:name").get(manager -> new GetProcessParameterResource(box, manager).execute());
		server.route("/processes/:process/status").post(manager -> new PostProcessStatusResource(box, manager).execute());
		server.route("/processes/:process/status").get(manager -> new GetProcessStatusResource(box, manager).execute());
		server.route("/processes").get(manager -> new GetProcessesResource(box, manager).execute());
		return server;
	}
}
