/*
 * Holds an application's last stored usage, including the read and written totals that the next
 * measurement subtracts from. toString writes the seven fields tab-separated with a trailing
 * newline, and from parses them back by position, so the two must change together.
 */
package io.mitenix.consul.monitoringactivity.model;

import java.time.Instant;
import java.util.StringJoiner;

public record AppConsumption(Instant ts,
							 double memory,
							 double cpu,
							 int openFiles,
							 int threads,
							 double dataRead,
							 double dataWritten) {

	public static AppConsumption from(String[] fs) {
		return new AppConsumption(Instant.parse(fs[0]),
				Double.parseDouble(fs[1]),
				Double.parseDouble(fs[2]),
				Integer.parseInt(fs[3]),
				Integer.parseInt(fs[4]),
				Double.parseDouble(fs[5]),
				Double.parseDouble(fs[6])
				);
	}


	@Override
	public String toString() {
		return new StringJoiner("\t", "", "\n")
				.add(ts.toString())
				.add(String.valueOf(memory))
				.add(String.valueOf(cpu))
				.add(String.valueOf(openFiles))
				.add(String.valueOf(threads))
				.add(String.valueOf(dataRead))
				.add(String.valueOf(dataWritten))
				.toString();
	}
}
