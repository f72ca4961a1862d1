/*
 * Declares the management operations that Jmx implements, annotating each with a description and
 * the names of its parameters in declaration order.
 */
package io.mitenix.consul.box.jmx;

import io.mitenix.alexandria.jmx.Description;
import io.mitenix.alexandria.jmx.Parameters;

public interface JmxMBean {

	@Description("Shows information about the available operations")
	@Parameters({})
	java.util.List<String> help();

	@Description("Change the status of the process to start or stop. Response true if sucess")
	@Parameters({"process","operation","debugging"})
	Boolean changeProcessState(String process, String operation, Boolean debugging);

}
