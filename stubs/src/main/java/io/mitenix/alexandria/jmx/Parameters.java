// Stand-in for the alexandria framework's JMX annotations (not available): an operation's parameter names.
package io.mitenix.alexandria.jmx;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Parameters {
	String[] value();
}
