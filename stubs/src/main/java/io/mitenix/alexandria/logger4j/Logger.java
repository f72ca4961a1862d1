// Stand-in for the alexandria framework's log4j set-up (not available): configures the reload4j root logger.
package io.mitenix.alexandria.logger4j;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.PatternLayout;

public class Logger {
	public static void init() {
		org.apache.log4j.Logger root = org.apache.log4j.Logger.getRootLogger();
		if (!root.getAllAppenders().hasMoreElements())
			root.addAppender(new ConsoleAppender(new PatternLayout("%p %d{ISO8601} %m%n")));
		root.setLevel(Level.INFO);
	}

	public static void setLevel(Level level) {
		org.apache.log4j.Logger.getRootLogger().setLevel(level);
	}
}
