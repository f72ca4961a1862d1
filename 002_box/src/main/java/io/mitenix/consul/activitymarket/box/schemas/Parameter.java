/*
 * Describes one parameter: its name, whether it is required, its kind and a description. A tsv
 * parameter also carries its column names and which of them are editable. The setters return this,
 * so a Parameter can be built in one chain.
 */
package io.mitenix.consul.activitymarket.box.schemas;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Parameter implements Serializable {

	private String name;
	/**
	 * A boxed Boolean that defaults to false. isRequired(null) stores null, and unboxing that
	 * value would throw NullPointerException.
	 */
	private Boolean isRequired = false;
	private Type type;
	private String description;

	/**
	 * The constants are lowercase, so name() and valueOf use exactly "tsv", "string" and "schema".
	 */
	public enum Type {
		tsv, string, schema,
	}
	
	/**
	 * Both column lists start empty and are replaced by reference in the setters, not copied.
	 * Later changes to a list passed in therefore show through here.
	 */
	private List<String> tsvColumns = new ArrayList<>();
	private List<String> tsvEditableColumns = new ArrayList<>();

	public String name() {
		return this.name;
	}

	public Boolean isRequired() {
		return this.isRequired;
	}

	public Type type() {
		return this.type;
	}

	public String description() {
		return this.description;
	}

	public List<String> tsvColumns() {
		return this.tsvColumns;
	}

	public List<String> tsvEditableColumns() {
		return this.tsvEditableColumns;
	}

	public Parameter name(String name) {
		this.name = name;
		return this;
	}

	public Parameter isRequired(Boolean isRequired) {
		this.isRequired = isRequired;
		return this;
	}

	public Parameter type(Type type) {
		this.type = type;
		return this;
	}

	public Parameter description(String description) {
		this.description = description;
		return this;
	}

	public Parameter tsvColumns(List<String> tsvColumns) {
		this.tsvColumns = tsvColumns;
		return this;
	}

	public Parameter tsvEditableColumns(List<String> tsvEditableColumns) {
		this.tsvEditableColumns = tsvEditableColumns;
		return this;
	}
}
