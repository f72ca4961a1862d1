// Stand-in for the alexandria framework's REST error hook (not available).
package io.mitenix.alexandria.rest;

import io.mitenix.alexandria.exceptions.AlexandriaException;

public interface RequestErrorHandler {
	void onMalformedRequest(Throwable e) throws AlexandriaException;
}
