// Stand-in for the alexandria framework's request context (not available): a string map made per request.
package io.mitenix.alexandria.http.spark;

import java.util.HashMap;

public class SparkContext extends HashMap<String, String> {
	public SparkContext(SparkManager<?> manager) {
	}
}
