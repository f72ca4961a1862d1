package io.mitenix.consul.box.service;

import java.lang.management.ManagementFactory;
import java.util.List;

import javax.management.ObjectName;

// The application the tests deploy (also from 004): prints a line every half second and offers a "Konos" JMX bean
public class Pinger {
	public static void main(String[] args) throws Exception {
		ManagementFactory.getPlatformMBeanServer().registerMBean(new Konos(), new ObjectName("io.test:type=Konos"));
		for (int i = 0; ; i++) {
			System.out.println("ping " + i + " " + String.join(" ", args));
			Thread.sleep(500);
		}
	}

	public interface KonosMBean {
		List<String> help();

		String echo(String text);
	}

	// Shipped in the dependency jar, so it is found only through the classpath prefix
	public static class Konos implements KonosMBean {
		public List<String> help() {
			return List.of("String echo(String text): Answers the text");
		}

		public String echo(String text) {
			return text;
		}
	}
}
