/*
 * Describes a system for deploy: a name, classpath prefix, artifact, JMX port and lists of
 * Parameter and Artifactory entries. The constructor gives empty strings, port 0 and empty
 * ArrayLists. Chained setters return this, so a schema can be built in one expression.
 */
package io.mitenix.consul.konos.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SystemSchema implements Serializable {
    private String name;
    private String classpathPrefix;
    private String artifact;
    /**
     * Port 0 is only the constructor default. The setter accepts any Integer, including null.
     */
    private Integer jmxPort;
    private List<Parameter> parameterList;
    private List<Artifactory> artifactoryList;

    public SystemSchema() {
        name = "";
        classpathPrefix = "";
        artifact = "";
        jmxPort = 0;
        parameterList = new ArrayList<>();
        artifactoryList = new ArrayList<>();
    }

    public String name() {
        return name;
    }

    public String classpathPrefix() {
        return classpathPrefix;
    }

    public String artifact() {
        return artifact;
    }

    public Integer jmxPort() {
        return jmxPort;
    }

    /**
     * Returns the stored list itself, not a copy, so adding to the result changes this schema.
     */
    public List<Parameter> parameterList() {
        return parameterList;
    }

    public List<Artifactory> artifactoryList() {
        return artifactoryList;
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
     * Keeps the caller's list reference, so later changes the caller makes appear here too.
     * Serializing the schema succeeds only if the list and all its elements are serializable.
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
