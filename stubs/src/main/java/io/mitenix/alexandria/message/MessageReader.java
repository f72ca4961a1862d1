// Stand-in for the alexandria framework's message reader (not available): parses the text Message.toString writes.
package io.mitenix.alexandria.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MessageReader {

	private final Iterator<Message> messages;

	public MessageReader(String text) {
		this.messages = read(text).iterator();
	}

	/**
	 * Returns the next message of the text, or null when there is none.
	 */
	public Message next() {
		return messages.hasNext() ? messages.next() : null;
	}

	private static List<Message> read(String text) {
		List<Message> messages = new ArrayList<>();
		List<Message> path = new ArrayList<>();
		String key = null;
		for (String line : text.split("\n", -1)) {
			if (line.startsWith("\t") && key != null && !path.isEmpty()) {
				List<String> values = last(path).attributes.get(key);
				int i = values.size() - 1;
				values.set(i, values.get(i) == null ? line.substring(1) : values.get(i) + "\n" + line.substring(1));
			} else if (line.startsWith("[") && line.endsWith("]")) {
				end(path, key);
				key = null;
				String[] types = line.substring(1, line.length() - 1).split("\\.");
				Message message = new Message(types[types.length - 1]);
				while (path.size() >= types.length) path.remove(path.size() - 1);
				if (path.isEmpty()) messages.add(message);
				else last(path).add(message);
				path.add(message);
			} else if (line.contains(":") && !path.isEmpty()) {
				end(path, key);
				key = line.substring(0, line.indexOf(':'));
				String value = line.substring(line.indexOf(':') + 1);
				last(path).attributes.computeIfAbsent(key, k -> new ArrayList<>()).add(value.isEmpty() ? null : value);
			}
		}
		end(path, key);
		return messages;
	}

	private static void end(List<Message> path, String key) {
		if (key == null || path.isEmpty()) return;
		List<String> values = last(path).attributes.get(key);
		if (values.get(values.size() - 1) == null) values.set(values.size() - 1, "");
	}

	private static Message last(List<Message> path) {
		return path.get(path.size() - 1);
	}
}
