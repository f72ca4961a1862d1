// Stand-in for the Meraki Dashboard API v1 (not reachable here): serves an organization's devices and their statuses from local JSON files.
package io.mitenix.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * GET /api/v1/{path} answers root/{path}.json; root/keys.json maps each API key to its organization ids, e.g.
 * {"key": ["549236"]}. Lists are filtered by xs[]=v (field x is v); lists of serials are paged by startingAfter
 * with a Link rel=next header.
 * Args: root=folder port=n perPage=n.
 */
public class MerakiApi {
	public static final String PREFIX = "/api/v1/";

	public static void main(String[] args) throws IOException {
		Map<String, String> options = new HashMap<>();
		for (String arg : args) options.put(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
		File root = new File(options.getOrDefault("root", "."));
		HttpServer server = start(root, Integer.parseInt(options.getOrDefault("port", "8082")), Integer.parseInt(options.getOrDefault("perPage", "1000")));
		System.out.println("Meraki API of " + root.getAbsolutePath() + " at http://localhost:" + server.getAddress().getPort() + PREFIX);
	}

	public static HttpServer start(File root, int port, int perPage) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(PREFIX, handler(root, perPage));
		server.start();
		return server;
	}

	public static HttpHandler handler(File root, int perPage) {
		return exchange -> {
			String path = exchange.getRequestURI().getPath().substring(PREFIX.length()).replaceAll("/+$", "");
			// Only this header is read, so a key sent as a bearer token in the Authorization
			// header, which the Dashboard API v1 also accepts, gets a 401 here.
			String key = exchange.getRequestHeaders().getFirst("X-Cisco-Meraki-API-Key");
			JsonElement orgs = key == null ? null : read(new File(root, "keys.json")).getAsJsonObject().get(key);
			String[] parts = path.split("/");
			File file = new File(root, path + ".json");
			if (orgs == null) answer(exchange, 401, error("Invalid API key"), path);
			else if (parts[0].equals("organizations") && (parts.length < 2 || !orgs.getAsJsonArray().contains(new JsonPrimitive(parts[1]))))
				answer(exchange, 404, error("Organization not found"), path);
			else if (!file.isFile()) answer(exchange, 404, error("Not found"), path);
			else {
				JsonElement body = read(file);
				JsonArray list = body.isJsonArray() ? filter(body.getAsJsonArray(), query(exchange)) : null;
				if (list != null) body = list.isEmpty() || serial(list.get(0)) == null ? list : page(exchange, path, list, perPage);
				answer(exchange, 200, body.toString(), path);
			}
		};
	}

	private static JsonArray filter(JsonArray list, List<String[]> query) {
		JsonArray result = new JsonArray();
		Map<String, List<String>> filters = query.stream().filter(p -> p[0].endsWith("s[]"))
				.collect(Collectors.groupingBy(p -> p[0].substring(0, p[0].length() - 3), Collectors.mapping(p -> p[1], Collectors.toList())));
		list.forEach(e -> {
			if (filters.entrySet().stream().allMatch(f -> e.getAsJsonObject().has(f.getKey()) && f.getValue().contains(e.getAsJsonObject().get(f.getKey()).getAsString())))
				result.add(e);
		});
		return result;
	}

	private static JsonArray page(HttpExchange exchange, String path, JsonArray list, int perPage) {
		List<String[]> query = query(exchange);
		// Page size comes from the perPage server option alone; a perPage query parameter, which
		// the Dashboard API honours, does not change the page, though it is copied into the next
		// link.
		String after = query.stream().filter(p -> p[0].equals("startingAfter")).map(p -> p[1]).findFirst().orElse(null);
		int from = 0;
		for (int i = 0; after != null && i < list.size(); i++) if (after.equals(serial(list.get(i)))) from = i + 1;
		JsonArray result = new JsonArray();
		for (int i = from; i < Math.min(list.size(), from + perPage); i++) result.add(list.get(i));
		if (from + perPage < list.size()) {
			String rest = query.stream().filter(p -> !p[0].equals("startingAfter"))
					.map(p -> encode(p[0]) + "=" + encode(p[1]) + "&").collect(Collectors.joining());
			String next = "http://" + exchange.getRequestHeaders().getFirst("Host") + PREFIX + path + "?" + rest + "startingAfter=" + encode(serial(result.get(result.size() - 1)));
			// Only rel=next is sent, while the Dashboard API's Link header also names the first,
			// prev and last pages.
			exchange.getResponseHeaders().set("Link", "<" + next + ">; rel=next");
		}
		return result;
	}

	private static String serial(JsonElement e) {
		return e.getAsJsonObject().has("serial") ? e.getAsJsonObject().get("serial").getAsString() : null;
	}

	private static List<String[]> query(HttpExchange exchange) {
		String query = exchange.getRequestURI().getRawQuery();
		List<String[]> result = new ArrayList<>();
		if (query != null) Arrays.stream(query.split("&")).filter(p -> p.contains("="))
				.forEach(p -> result.add(new String[]{decode(p.substring(0, p.indexOf('='))), decode(p.substring(p.indexOf('=') + 1))}));
		return result;
	}

	private static JsonElement read(File file) throws IOException {
		return JsonParser.parseString(Files.readString(file.toPath()));
	}

	private static String error(String message) {
		return "{\"errors\":[\"" + message + "\"]}";
	}

	private static String decode(String text) {
		return URLDecoder.decode(text, StandardCharsets.UTF_8);
	}

	private static String encode(String text) {
		return URLEncoder.encode(text, StandardCharsets.UTF_8);
	}

	private static void answer(HttpExchange exchange, int status, String body, String path) throws IOException {
		System.out.println(exchange.getRequestMethod() + " " + path + " " + status);
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(bytes);
		}
	}
}
