/*
 * Describes how a system is set up: its project, name, classpath prefix, artifact, JMX port, and
 * lists of Parameter and Artifactory entries. Fields are filled through chained setters, each
 * returning this, and read through getters of the same name.
 */
package io.mitenix.consul.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SystemSchema implements Serializable {
	private String project = "";
	private String name = "";
	private String classpathPrefix = "";
	private String artifact = "";
	/**
	 * Zero until set; because it is a boxed Integer, null is also accepted.
	 */
	private Integer jmxPort = 0;
	private List<Parameter> parameterList = new ArrayList<>();
	private List<Artifactory> artifactoryList = new ArrayList<>();

	public String project() {
		return this.project;
	}

	public String name() {
		return this.name;
	}

	public String classpathPrefix() {
		return this.classpathPrefix;
	}

	public String artifact() {
		return this.artifact;
	}

	public Integer jmxPort() {
		return this.jmxPort;
	}

	/**
	 * Returns the live list, so adding to it changes this schema.
	 */
	public List<Parameter> parameterList() {
		return this.parameterList;
	}

	public List<Artifactory> artifactoryList() {
		return this.artifactoryList;
	}

	public SystemSchema project(String project) {
		this.project = project;
		return this;
	}

	public SystemSchema name(String name) {
		this.name = name;
		return this;
	}

	public SystemSchema classpathPrefix(String classpathPrefix) {
		this.classpathPrefix = classpathPrefix;
		return this;
	}

	public SystemSchema artifact(String artifact) {
		this.artifact = artifact;
		return this;
	}

	public SystemSchema jmxPort(Integer jmxPort) {
		this.jmxPort = jmxPort;
		return this;
	}

	/**
	 * Stores the caller's list as is, replacing the default empty one; passing null leaves the
	 * getter returning null.
	 */
	public SystemSchema parameterList(List<Parameter> parameterList) {
		this.parameterList = parameterList;
		return this;
	}

	public SystemSchema artifactoryList(List<Artifactory> artifactoryList) {
		this.artifactoryList = artifactoryList;
		return this;
	}


}
