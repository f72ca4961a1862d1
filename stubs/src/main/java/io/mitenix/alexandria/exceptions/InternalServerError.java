// Stand-in for the alexandria framework's exceptions (not available).
package io.mitenix.alexandria.exceptions;

public class InternalServerError extends AlexandriaException {
	public InternalServerError(String message) {
		super("500", message);
	}
}
