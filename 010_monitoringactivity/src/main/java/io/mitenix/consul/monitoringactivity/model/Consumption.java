/*
 * Holds the computer-wide snapshot that the measurements job stores under "status", with
 * dataReceived and dataSent kept as running totals. toString writes the ten fields tab-separated
 * and newline-terminated. from reads them back by the same positions, so field order must match in
 * both.
 */
package io.mitenix.consul.monitoringactivity.model;

import java.time.Instant;
import java.util.StringJoiner;

public record Consumption(Instant ts,
						  double memory,
						  double hdd,
						  double cpu,
						  double kernelTemperature,
						  double temperature,
						  double dataReceived,
						  double dataSent,
						  int openFiles,
						  int threads) {

	public static Consumption from(String[] fs) {
		return new Consumption(Instant.parse(fs[0]),
				Double.parseDouble(fs[1]),
				Double.parseDouble(fs[2]),
				Double.parseDouble(fs[3]),
				Double.parseDouble(fs[4]),
				Double.parseDouble(fs[5]),
				Double.parseDouble(fs[6]),
				Double.parseDouble(fs[7]),
				Integer.parseInt(fs[8]),
				Integer.parseInt(fs[9]));
	}


	@Override
	public String toString() {
		return new StringJoiner("\t", "", "\n")
				.add(ts.toString())
				.add(String.valueOf(memory))
				.add(String.valueOf(hdd))
				.add(String.valueOf(cpu))
				.add(String.valueOf(kernelTemperature))
				.add(String.valueOf(temperature))
				.add(String.valueOf(dataReceived))
				.add(String.valueOf(dataSent))
				.add(String.valueOf(openFiles))
				.add(String.valueOf(threads))
				.toString();
	}
}
