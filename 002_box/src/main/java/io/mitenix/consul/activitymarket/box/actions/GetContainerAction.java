/*
 * Fetches the container for the requested version through a new ArtifactoryConnector. A malformed
 * request is turned into a BadRequest. Nothing is cached, so each call reaches the connector.
 */
package io.mitenix.consul.activitymarket.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.rest.RequestErrorHandler;
import io.mitenix.consul.activitymarket.box.ActivityMarketBox;
import io.mitenix.consul.activitymarket.box.ArtifactoryConnector;
import io.mitenix.consul.activitymarket.box.schemas.Container;

public class GetContainerAction implements RequestErrorHandler {

	public ActivityMarketBox box;
	public SparkContext context;
	public String version;


	/**
	 * The caller must set version before this runs; box and context are not used.
	 */
	public Container execute() {
		return new ArtifactoryConnector().container(version);
	}

	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest("Malformed request");
	}
}
