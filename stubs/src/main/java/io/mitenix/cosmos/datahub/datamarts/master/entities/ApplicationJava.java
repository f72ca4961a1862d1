// Stand-in for the datahub's master ApplicationJava (not available): a Java application, of definition "JavaApplication".
package io.mitenix.cosmos.datahub.datamarts.master.entities;

import io.mitenix.alexandria.message.Message;

public class ApplicationJava extends Application {

	public ApplicationJava(Message message) {
		super(message);
	}

	@Override
	public Definition getDefinition() {
		return new Definition("JavaApplication");
	}
}
