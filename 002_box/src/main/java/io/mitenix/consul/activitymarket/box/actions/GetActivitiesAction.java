/*
 * Lists every activity the ArtifactoryConnector reports and pairs each activity name with its
 * versions. A malformed request becomes a BadRequest. The caller sets box and context before
 * execute runs, but neither is read here.
 */
package io.mitenix.consul.activitymarket.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.rest.RequestErrorHandler;
import io.mitenix.consul.activitymarket.box.ActivityMarketBox;
import io.mitenix.consul.activitymarket.box.ArtifactoryConnector;
import io.mitenix.consul.activitymarket.box.schemas.ActivityInfo;

import java.util.List;

public class GetActivitiesAction implements RequestErrorHandler {

	public ActivityMarketBox box;
	public SparkContext context;


	public List<ActivityInfo> execute() {
		var connector = new ArtifactoryConnector();
		var activities = connector.activities();

		// The connector is called once for the list and then once more per activity to get its
		// versions, so n activities cost n+1 calls. Stream.toList returns an unmodifiable list in
		// the connector's order.
		return activities.stream().map(a -> new ActivityInfo().name(a).versions(connector.activityVersions(a))).toList();
	}

	/**
	 * This always throws, so a caller that delegates here never continues with half-filled fields.
	 */
	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest("Malformed request");
	}
}
