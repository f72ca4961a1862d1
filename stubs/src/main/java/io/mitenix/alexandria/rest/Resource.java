// Stand-in for the alexandria framework's REST resource (not available).
package io.mitenix.alexandria.rest;

import io.mitenix.alexandria.exceptions.AlexandriaException;

public interface Resource {
	void execute() throws AlexandriaException;
}
