// Stand-in for the Maven repository server (Artifactory) the activity market reads: serves a local folder over HTTP.
package io.mitenix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Folders are answered with a listing, one entry a line as {@code <a href="x/">x/</a>}; files as they are;
 * a missing maven-metadata.xml is made from the version folders beside it. Args: root=folder port=n.
 */
public class MavenRepositoryServer {

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (String arg : args) options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		File root = new File(options.getOrDefault("root", "."));
		HttpServer server = start(root, Integer.parseInt(options.getOrDefault("port", "8081")));
		System.out.println("Maven repository of " + root.getAbsolutePath() + " at http://localhost:" + server.getAddress().getPort() + "/");
	}

	public static HttpServer start(File root, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/", exchange -> serve(root, exchange));
		server.start();
		return server;
	}

	private static void serve(File root, HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		File file = new File(root, path);
		int status = 200;
		byte[] body;
		if (file.isDirectory()) body = listing(path, file).getBytes();
		else if (file.isFile()) body = Files.readAllBytes(file.toPath());
		else if (file.getName().equals("maven-metadata.xml") && file.getParentFile().isDirectory()) body = metadata(file.getParentFile()).getBytes();
		else {
			status = 404;
			body = "Not found".getBytes();
		}
		System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
		exchange.getResponseHeaders().set("Content-Type", file.isDirectory() ? "text/html" : path.endsWith(".xml") ? "application/xml" : "application/octet-stream");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	private static String listing(String path, File folder) {
		return "<html><head><title>Index of " + path + "</title></head><body><pre>\n<a href=\"../\">../</a>\n" +
				Arrays.stream(folder.listFiles()).sorted().map(f -> f.getName() + (f.isDirectory() ? "/" : ""))
						.map(n -> "<a href=\"" + n + "\">" + n + "</a>\n").collect(Collectors.joining()) +
				"</pre></body></html>\n";
	}

	/**
	 * The generated metadata holds only artifactId and the version folder names sorted as strings,
	 * so "1.10" comes before "1.9"; Maven repository metadata as Artifactory serves it also
	 * carries groupId and the latest, release and lastUpdated elements.
	 */
	private static String metadata(File artifact) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<metadata>\n  <artifactId>" + artifact.getName() + "</artifactId>\n  <versioning>\n    <versions>\n" +
				Arrays.stream(artifact.listFiles(File::isDirectory)).map(File::getName).sorted()
						.map(v -> "      <version>" + v + "</version>\n").collect(Collectors.joining()) +
				"    </versions>\n  </versioning>\n</metadata>\n";
	}
}
