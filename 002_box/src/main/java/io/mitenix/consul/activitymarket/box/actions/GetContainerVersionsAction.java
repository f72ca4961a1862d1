/*
 * Returns the container versions reported by a new ArtifactoryConnector on every call, with no
 * input and no caching. A malformed request is mapped to a BadRequest. The box and context fields
 * are assigned by the caller but not read.
 */
package io.mitenix.consul.activitymarket.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.rest.RequestErrorHandler;
import io.mitenix.consul.activitymarket.box.ActivityMarketBox;
import io.mitenix.consul.activitymarket.box.ArtifactoryConnector;

import java.util.List;

public class GetContainerVersionsAction implements RequestErrorHandler {

	public ActivityMarketBox box;
	public SparkContext context;


	public List<String> execute() {
		return new ArtifactoryConnector().containerVersions();
	}

	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest("Malformed request");
	}
}
