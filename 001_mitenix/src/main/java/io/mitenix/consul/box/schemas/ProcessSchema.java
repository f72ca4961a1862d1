/*
 * Holds a deploy request as plain fields with chained setters, plus two nested value types for its
 * lists: Parameter name and value pairs, and Artifactory entries with an id, a url and optional
 * credentials. Every field has a non-null default except the Artifactory user and password.
 */
package io.mitenix.consul.box.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * What a deploy request carries: the process id, its artifact "group:artifact:version", how to run it
 * and where to resolve it from.
 */
public class ProcessSchema implements Serializable {
	/**
	 * Each string field starts empty rather than null.
	 */
	private String id = "";
	private String classpathPrefix = "";
	private String artifact = "";
	private String mainClass = "";
	/**
	 * The three lists start as empty, mutable ArrayLists, so callers can append to what the
	 * getters return without setting a list first.
	 */
	private List<String> jvmParameters = new ArrayList<>();
	private List<Parameter> parameterList = new ArrayList<>();
	private List<Artifactory> artifactoryList = new ArrayList<>();

	public String id() {
		return this.id;
	}

	public String classpathPrefix() {
		return this.classpathPrefix;
	}

	public String artifact() {
		return this.artifact;
	}

	public String mainClass() {
		return this.mainClass;
	}

	public List<String> jvmParameters() {
		return this.jvmParameters;
	}

	public List<Parameter> parameterList() {
		return this.parameterList;
	}

	public List<Artifactory> artifactoryList() {
		return this.artifactoryList;
	}

	public ProcessSchema id(String id) {
		this.id = id;
		return this;
	}

	public ProcessSchema classpathPrefix(String classpathPrefix) {
		this.classpathPrefix = classpathPrefix;
		return this;
	}

	public ProcessSchema artifact(String artifact) {
		this.artifact = artifact;
		return this;
	}

	public ProcessSchema mainClass(String mainClass) {
		this.mainClass = mainClass;
		return this;
	}

	/**
	 * Each list setter keeps the caller's list itself, replacing the default; passing null leaves
	 * the field null.
	 */
	public ProcessSchema jvmParameters(List<String> jvmParameters) {
		this.jvmParameters = jvmParameters;
		return this;
	}

	public ProcessSchema parameterList(List<Parameter> parameterList) {
		this.parameterList = parameterList;
		return this;
	}

	public ProcessSchema artifactoryList(List<Artifactory> artifactoryList) {
		this.artifactoryList = artifactoryList;
		return this;
	}

	/**
	 * A name and value pair, both empty strings until set.
	 */
	public static class Parameter implements Serializable {
		private String name = "";
		private String value = "";

		public String name() {
			return this.name;
		}

		public String value() {
			return this.value;
		}

		public Parameter name(String name) {
			this.name = name;
			return this;
		}

		public Parameter value(String value) {
			this.value = value;
			return this;
		}
	}

	public static class Artifactory implements Serializable {
		private String id = "";
		private String url = "";
		/**
		 * user and password default to null, unlike the other fields, so an entry without
		 * credentials keeps them null.
		 */
		private String user;
		private String password;

		public String id() {
			return this.id;
		}

		public String url() {
			return this.url;
		}

		public String user() {
			return this.user;
		}

		public String password() {
			return this.password;
		}

		public Artifactory id(String id) {
			this.id = id;
			return this;
		}

		public Artifactory url(String url) {
			this.url = url;
			return this;
		}

		public Artifactory user(String user) {
			this.user = user;
			return this;
		}

		public Artifactory password(String password) {
			this.password = password;
			return this;
		}
	}
}
