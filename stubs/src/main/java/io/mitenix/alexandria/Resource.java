// Stand-in for the alexandria framework's named content (not available).
package io.mitenix.alexandria;

public class Resource {
	private final String name;
	private final byte[] content;

	public Resource(String name, byte[] content) {
		this.name = name;
		this.content = content;
	}

	public String name() {
		return name;
	}

	public byte[] bytes() {
		return content;
	}
}
