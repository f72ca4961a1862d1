/*
 * Starts the box with the command-line arguments and stops it from a shutdown hook when the JVM
 * exits.
 */
package io.mitenix.consul.activitymarket.box;

public class Main {

	public static void main(String[] args) {
		ActivityMarketBox box = (ActivityMarketBox) new ActivityMarketBox(args).start();
		Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
	}
}
