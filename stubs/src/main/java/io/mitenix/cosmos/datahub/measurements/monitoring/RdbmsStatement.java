// Stand-in for the datahub ontology's RdbmsStatement measurement (not available).
package io.mitenix.cosmos.datahub.measurements.monitoring;

import io.mitenix.alexandria.event.measurement.MeasurementEvent;

public class RdbmsStatement extends MeasurementEvent {

	public RdbmsStatement(String ss) {
		super("RdbmsStatement");
		ss(ss);
	}

	public RdbmsStatement timeCPU(double timeCPU) {
		message.set("timeCPU", timeCPU);
		return this;
	}

	public RdbmsStatement timeElapsed(double timeElapsed) {
		message.set("timeElapsed", timeElapsed);
		return this;
	}

	public RdbmsStatement usageExecutions(int usageExecutions) {
		message.set("usageExecutions", usageExecutions);
		return this;
	}

	public RdbmsStatement usageLogicalWrites(int usageLogicalWrites) {
		message.set("usageLogicalWrites", usageLogicalWrites);
		return this;
	}

	public RdbmsStatement usageLogicalReads(int usageLogicalReads) {
		message.set("usageLogicalReads", usageLogicalReads);
		return this;
	}
}
