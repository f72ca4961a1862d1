/*
 * Returns one activity identified by name and version, checking a process-wide cache before asking
 * a new ArtifactoryConnector. The caller must set name and version before execute.
 */
package io.mitenix.consul.activitymarket.box.actions;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.alexandria.rest.RequestErrorHandler;
import io.mitenix.consul.activitymarket.box.ActivityMarketBox;
import io.mitenix.consul.activitymarket.box.ArtifactoryConnector;
import io.mitenix.consul.activitymarket.box.schemas.Activity;

import java.util.Collections;
import java.util.Map;

import org.apache.commons.collections4.map.LRUMap;

public class GetActivityAction implements RequestErrorHandler {
	/**
	 * One cache is shared by all instances and holds at most 20 entries, evicting the least
	 * recently used. The synchronized wrapper serializes each get and put, but two threads that
	 * miss the same key can both fetch it.
	 */
	private static final Map<String, Activity> cache = Collections.synchronizedMap(new LRUMap<>(20));

	public String version;
	public String name;
	public ActivityMarketBox box;
	public SparkContext context;


	public Activity execute() {
		// The key joins name and version with a colon, so name "etl" and version "1.2" give
		// "etl:1.2". A null field appears as the text "null" in the key.
		var activity = cache.get(name + ":" + version);
		if (activity != null) return activity;

		activity = new ArtifactoryConnector().activity(name, version);
		// A fetched activity is stored under the same key and served from memory on later calls
		// until it is evicted.
		cache.put(name + ":" + version, activity);

		return activity;
	}

	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest("Malformed request");
	}
}
