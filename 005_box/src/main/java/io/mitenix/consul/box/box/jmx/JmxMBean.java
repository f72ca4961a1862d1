/*
 * Declares the operations a remote JMX bean exposes, annotated with descriptions and parameter
 * names: a help listing and a process-state change.
 */
package io.mitenix.consul.box.box.jmx;

import io.mitenix.alexandria.jmx.Description;
import io.mitenix.alexandria.jmx.Parameters;

import java.util.List;

public interface JmxMBean {

    @Description("Shows information about the available operations")
    @Parameters({})
    List<String> help();

    @Description("")
    @Parameters({"process", "status", "debugging"})
    Boolean changeProcessState(String process, String status, Boolean debugging);
}
