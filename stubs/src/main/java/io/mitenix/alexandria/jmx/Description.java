// Stand-in for the alexandria framework's JMX annotations (not available): an operation's description.
package io.mitenix.alexandria.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Description {
	String value();
}
