// Stand-in for the alexandria framework's exceptions (not available).
package io.mitenix.alexandria.exceptions;

public class BadRequest extends AlexandriaException {
	public BadRequest(String message) {
		super("400", message);
	}
}
