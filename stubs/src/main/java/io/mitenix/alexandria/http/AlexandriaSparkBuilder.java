// Stand-in for the alexandria framework's shared REST server (not available): one Spark service.
package io.mitenix.alexandria.http;

import spark.Service;

import java.io.File;

public class AlexandriaSparkBuilder {
	private static AlexandriaSpark instance;

	public static void setup(int port, String webDirectory) {
		Service service = Service.ignite().port(port);
		File web = new File(webDirectory);
		String folder = "/" + webDirectory.replaceAll("^/+|/+$", "");
		if (web.isDirectory()) service.externalStaticFileLocation(web.getAbsolutePath());
		else if (AlexandriaSparkBuilder.class.getResource(folder) != null) service.staticFileLocation(folder);
		instance = new AlexandriaSpark(service);
	}

	public static synchronized AlexandriaSpark instance() {
		if (instance == null) instance = new AlexandriaSpark(Service.ignite());
		return instance;
	}
}
