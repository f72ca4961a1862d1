/*
 * Starts the box from command-line arguments and stops it on JVM shutdown.
 */
package io.mitenix.consul.merakiactivity.box;

public class Main {

	public static void main(String[] args) {
		MerakiActivityBox box = new MerakiActivityBox(args);
		box.start();
		Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
	}

}
