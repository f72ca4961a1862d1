package io.mitenix.consul.box.actions;

// Placeholder so the box compiles: the fields its callers set; issue 6 writes it.

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.http.spark.SparkContext;
import io.mitenix.consul.box.ConsulBox;

public class GetProcessParameterAction {

	public ConsulBox box;
	public SparkContext context;
	public String process;
	public String name;

	public String execute() throws AlexandriaException {
		throw new UnsupportedOperationException("issue 6");
	}

	public void onMalformedRequest(Throwable e) throws AlexandriaException {
		throw new BadRequest(e.getMessage());
	}
}
