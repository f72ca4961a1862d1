// Stand-in for the alexandria framework's push service (not available): only used as a type argument.
package io.mitenix.alexandria.http.spark;

public class SparkPushService {
}
