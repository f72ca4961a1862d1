/*
 * Registers the four read-only GET endpoints of the REST API on the given server. Each handler
 * builds a fresh resource object per request from the box and the request manager and returns what
 * its execute gives; path segments starting with a colon are path parameters.
 */
package io.mitenix.consul.activitymarket.box;

import io.mitenix.alexandria.http.AlexandriaSpark;
import io.mitenix.consul.activitymarket.box.rest.resources.GetActivitiesResource;
import io.mitenix.consul.activitymarket.box.rest.resources.GetActivityResource;
import io.mitenix.consul.activitymarket.box.rest.resources.GetContainerResource;
import io.mitenix.consul.activitymarket.box.rest.resources.GetContainerVersionsResource;

public class ApiService {

	/**
	 * Returns the same server it was given, after routing, so the call can be chained.
	 */
	public static AlexandriaSpark setup(AlexandriaSpark server, ActivityMarketBox box) {
		server.route("api/activities").get(manager -> new GetActivitiesResource(box, manager).execute());
		server.route("api/container/versions").get(manager -> new GetContainerVersionsResource(box, manager).execute());
		server.route("api/container/:version").get(manager -> new GetContainerResource(box, manager).execute());
		server.route("api/activity/:name/:version").get(manager -> new GetActivityResource(box, manager).execute());
		return server;
	}
}
