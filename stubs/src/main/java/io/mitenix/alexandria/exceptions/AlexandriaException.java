// Stand-in for the alexandria framework's exceptions (not available): the code is the HTTP status.
package io.mitenix.alexandria.exceptions;

public class AlexandriaException extends Exception {
	private final String code;

	public AlexandriaException(String code, String message) {
		super(message);
		this.code = code;
	}

	public String code() {
		return code;
	}

	public String message() {
		return getMessage();
	}
}
