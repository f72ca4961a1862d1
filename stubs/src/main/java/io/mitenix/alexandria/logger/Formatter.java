// Stand-in for the alexandria framework's log formatter (not available): "LEVEL time message" plus the stack trace.
package io.mitenix.alexandria.logger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.Instant;
import java.util.logging.LogRecord;

public class Formatter extends java.util.logging.Formatter {
	@Override
	public String format(LogRecord record) {
		StringBuilder text = new StringBuilder(record.getLevel() + " " + Instant.ofEpochMilli(record.getMillis()) + " " + formatMessage(record) + "\n");
		if (record.getThrown() != null) {
			StringWriter trace = new StringWriter();
			record.getThrown().printStackTrace(new PrintWriter(trace));
			text.append(trace);
		}
		return text.toString();
	}
}
