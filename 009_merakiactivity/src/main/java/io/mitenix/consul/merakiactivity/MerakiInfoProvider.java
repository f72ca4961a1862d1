/*
 * Wraps a REST API for one organization, building GET requests that carry the API key header and
 * turning the JSON replies into schema objects with Gson. Identity lives in the organization ID
 * and token, and the base URL comes from the "meraki.url" system property when each instance is
 * created. The device listing follows "rel=next" entries in Link headers, issuing those follow-up
 * requests with Apache HttpClient. Each status method builds a new request and runs the body
 * through an "error"-field check before parsing it into its type.
 */
package io.mitenix.consul.merakiactivity;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.restaccessor.RequestBuilder;
import io.mitenix.alexandria.restaccessor.Response;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.merakiactivity.box.schemas.CameraStatus;
import io.mitenix.consul.merakiactivity.box.schemas.CellularGatewayStatus;
import io.mitenix.consul.merakiactivity.box.schemas.Device;
import io.mitenix.consul.merakiactivity.box.schemas.SwitchStatus;
import io.mitenix.consul.merakiactivity.box.schemas.WirelessStatus;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.LaxRedirectStrategy;

import static io.mitenix.alexandria.restaccessor.RequestBuilder.Method.GET;

public class MerakiInfoProvider {
	private final String organizationID;
	private final String token;
	private final RequestBuilder requestBuilder;
	/**
	 * Type tokens keep the generic element types that Gson needs, since a class literal such as
	 * List<Device>.class cannot be written.
	 */
	private static final Type asDeviceList = new TypeToken<List<Device>>() {}.getType();
	private static final Type asPortList = new TypeToken<List<SwitchStatus.PortStatus>>() {}.getType();
	private static final Type asCellularList = new TypeToken<List<CellularGatewayStatus>>() {}.getType();
	/**
	 * If the property value is not a valid URL, urlOf logs the error and this field is null.
	 */
	private final java.net.URL url = urlOf(System.getProperty("meraki.url", "https://n340.meraki.com/api/v1/"));

	public MerakiInfoProvider(String organizationId, String token) {
		this.organizationID = organizationId;
		this.token = token;
		// Only checkConnection uses this shared builder; the other calls take a new one from
		// requestBuilder().
		requestBuilder = requestBuilder();
	}

	/**
	 * The result is successful only on status 200; an AlexandriaException becomes a failed result
	 * that carries its code and message.
	 */
	public Activity.Result checkConnection() {
		try {
			Response response = requestBuilder.build(GET, String.format("organizations/%s", organizationID)).execute();
			return new Activity.Result(response.code() == 200, "Connected successfully to Meraki API");
		}
		catch (AlexandriaException e) {
			Logger.error("Error connecting Meraki platform: " + e.code() + ";" + e.getMessage());
			return new Activity.Result(false, "Error connecting Meraki platform: " + e.code() + ";" + e.getMessage());
		}
	}

	public List<Device> devices() throws AlexandriaException {
		// The productTypes[] filters go on a fresh builder, so neither the shared builder nor the
		// per-device calls below carry these parameters.
		Response response = addProductTypesParameters(requestBuilder()).build(GET, String.format("organizations/%s/devices", organizationID)).execute();
		// Copied into an ArrayList because parseDevices may return an immutable empty list, and
		// later pages are appended to it.
		List<Device> devices = new ArrayList<>(parseDevices(response));
		while (hasNext(response)) {
			// The next-page URI from the Link header is used exactly as given, so it goes through
			// query rather than the base-URL builder; three linked pages mean three requests,
			// concatenated in order.
			response = query(uriOf(nextURI(response)));
			devices.addAll(parseDevices(response));
		}
		return devices;
	}

	public CameraStatus cameraStatus(String deviceSerial) throws AlexandriaException {
		return parse(requestBuilder().build(GET, String.format("devices/%s/camera/analytics/live", deviceSerial)).execute(), CameraStatus.class);
	}

	public WirelessStatus wirelessStatus(String deviceSerial) throws AlexandriaException {
		Response response = requestBuilder()
				.queryParameter("timespan", 300)
				.build(GET, String.format("/devices/%s/wireless/connectionStats", deviceSerial)).execute();
		return parse(response, WirelessStatus.class);
	}

	public SwitchStatus switchStatus(String deviceSerial) throws AlexandriaException {
		Response response = requestBuilder()
				.build(GET, String.format("/devices/%s/switch/ports/statuses", deviceSerial)).execute();
		return new SwitchStatus().portStatusList(this.<List<SwitchStatus.PortStatus>>parse(response, asPortList));
	}

	public CellularGatewayStatus cellularStatus(String deviceSerial) throws AlexandriaException {
		Response response = requestBuilder()
				.queryParameter("serials[]", deviceSerial)
				.build(GET, String.format("/organizations/%s/cellularGateway/uplink/statuses", organizationID)).execute();
		// The serials[] filter narrows the organization-wide reply, and only the first entry is
		// returned; an empty list is reported as code "404".
		List<CellularGatewayStatus> statuses = parse(response, asCellularList);
		if (statuses.isEmpty()) throw new AlexandriaException("404", "No uplink status for " + deviceSerial);
		return statuses.get(0);
	}

	private RequestBuilder addProductTypesParameters(RequestBuilder builder) {
		// One productTypes[] parameter is added per type, four in all, on the builder passed in.
		Stream.of("camera", "wireless", "switch", "cellularGateway")
				.forEach(p -> builder.queryParameter("productTypes[]", p));
		return builder;
	}

	private RequestBuilder.RestResponse query(URI uri) throws AlexandriaException {
		try {
			HttpGet get = new HttpGet(uri);
			get.addHeader("X-Cisco-Meraki-API-Key", token);
			// Try-with-resources closes both the client and the response once the RestResponse has
			// been built.
			try (CloseableHttpClient client = client(); CloseableHttpResponse executed = client.execute(get)) {
				return new RequestBuilder.RestResponse(executed.getStatusLine().getStatusCode(), executed.getAllHeaders(), executed.getEntity().getContent());
			}
		} catch (IOException e) {
			Logger.error(e.getMessage());
			// Any I/O failure is logged and rethrown with code "400".
			throw new AlexandriaException("400", e.getMessage());
		}
	}

	/**
	 * Unlike parse, this skips the error check; a null from Gson, as for empty content, becomes an
	 * empty list.
	 */
	private static Collection<? extends Device> parseDevices(Response response) {
		Collection<? extends Device> devices = json().fromJson(response.content(), asDeviceList);
		return devices == null ? List.of() : devices;
	}

	private <T> T parse(Response response, Class<T> tClass) throws AlexandriaException {
		final String content = response.content();
		// Checking first means an error object is reported as an exception rather than mapped onto
		// the target type.
		check(content);
		return json().fromJson(content, tClass);
	}

	private <T> T parse(Response response, java.lang.reflect.Type type) throws AlexandriaException {
		final String content = response.content();
		check(content);
		return json().fromJson(content, type);
	}

	/**
	 * Only a JSON object with an "error" member fails; arrays and other objects pass unchanged.
	 */
	private static void check(String content) throws AlexandriaException {
		JsonElement jElement = json().fromJson(content, JsonElement.class);
		if (jElement.isJsonObject() && jElement.getAsJsonObject().has("error"))
			throw new AlexandriaException("404", jElement.getAsJsonObject().get("error").getAsString().trim());
	}

	private static Gson json() {
		// A new Gson is built on each call, with Instant fields read through Instant.parse, which
		// expects ISO-8601 instants ending in Z.
		return new GsonBuilder().registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (json, type, context) -> Instant.parse(json.getAsString())).create();
	}

	private RequestBuilder requestBuilder() {
		// Each builder sends the JSON Accept header and the API key, with a timeout of 10000.
		return new RequestBuilder(url)
				.headerParameter("Accept", "application/json")
				.timeOut(10000)
				.headerParameter("X-Cisco-Meraki-API-Key", token);
	}

	/**
	 * Call only after hasNext is true: an entry such as "<A>; rel=next" yields "A" (the text
	 * before ';', with angle brackets removed).
	 */
	private String nextURI(Response response) {
		return Arrays.stream(response.headers().get("Link").split(","))
				.filter(l -> l.contains("rel=next"))
				.map(l -> l.split(";")[0].replaceAll("[<>]", "").trim())
				.findFirst().get();
	}

	private boolean hasNext(Response response) {
		// With no Link header there are no further pages.
		if (!response.headers().containsKey("Link")) return false;
		return Arrays.stream(response.headers().get("Link").split(","))
				.anyMatch(l -> l.contains("rel=next"));
	}

	private CloseableHttpClient client() {
		RequestConfig requestConfig = RequestConfig.custom().setConnectTimeout(10000).build();
		// Redirects are followed under the lax strategy, and the connect timeout is 10000 ms.
		return HttpClientBuilder.create().setRedirectStrategy(new LaxRedirectStrategy()).setDefaultRequestConfig(requestConfig).build();
	}

	private java.net.URL urlOf(String spec) {
		try {
			return new java.net.URL(spec);
		} catch (MalformedURLException e) {
			Logger.error(e);
			return null;
		}
	}

	private java.net.URI uriOf(String url) {
		try {
			return new java.net.URI(url);
		} catch (URISyntaxException e) {
			Logger.error(e);
			return null;
		}
	}
}
