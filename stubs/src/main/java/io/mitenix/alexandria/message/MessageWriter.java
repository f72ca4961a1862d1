// Stand-in for the alexandria framework's message writer (not available): writes Message text to a stream.
package io.mitenix.alexandria.message;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class MessageWriter {

	private final OutputStream stream;
	private boolean first = true;

	public MessageWriter(OutputStream stream) {
		this.stream = stream;
	}

	public void write(Message message) throws IOException {
		if (!first) stream.write('\n');
		first = false;
		stream.write(message.toString().getBytes(StandardCharsets.UTF_8));
	}

	public void close() throws IOException {
		stream.close();
	}
}
