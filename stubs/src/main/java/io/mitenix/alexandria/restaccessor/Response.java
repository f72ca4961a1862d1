// Stand-in for the alexandria framework's REST client response (not available).
package io.mitenix.alexandria.restaccessor;

import java.util.Map;

public interface Response {
	int code();

	String content();

	Map<String, String> headers();
}
