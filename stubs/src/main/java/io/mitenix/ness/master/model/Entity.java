// Stand-in for the datahub's master entity (not available): an id and the name of its definition.
package io.mitenix.ness.master.model;

public interface Entity {
	String id();

	Definition getDefinition();

	record Definition(String name) {
	}
}
