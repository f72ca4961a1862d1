// Stand-in for the alexandria framework's REST client (not available): hands on to Apache HttpClient 4.5.
// The path is joined to the base URL with exactly one slash, so "//processes" keeps the base host and path.
package io.mitenix.alexandria.restaccessor;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RequestBuilder {
	private final URL base;
	private int timeOut = 120000;
	private final List<String[]> queryParameters = new ArrayList<>();
	private final Map<String, String> headers = new LinkedHashMap<>();

	public enum Method {GET, POST}

	public RequestBuilder(URL base) {
		this.base = base;
	}

	public RequestBuilder timeOut(int millis) {
		this.timeOut = millis;
		return this;
	}

	public RequestBuilder queryParameter(String name, Object value) {
		queryParameters.add(new String[]{name, String.valueOf(value)});
		return this;
	}

	public RequestBuilder headerParameter(String name, String value) {
		headers.put(name, value);
		return this;
	}

	public Request build(Method method, String path) {
		try {
			URIBuilder uri = new URIBuilder(base.toString().replaceAll("/+$", "") + "/" + path.replaceAll("^/+", ""));
			queryParameters.forEach(p -> uri.addParameter(p[0], p[1]));
			return new Request(method, uri.build().toString(), new LinkedHashMap<>(headers), timeOut);
		} catch (URISyntaxException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public static class Request {
		private final Method method;
		private final String url;
		private final Map<String, String> headers;
		private final int timeOut;

		Request(Method method, String url, Map<String, String> headers, int timeOut) {
			this.method = method;
			this.url = url;
			this.headers = headers;
			this.timeOut = timeOut;
		}

		public Response execute() throws AlexandriaException {
			RequestConfig config = RequestConfig.custom().setConnectTimeout(timeOut).setSocketTimeout(timeOut).build();
			org.apache.http.client.methods.RequestBuilder request = org.apache.http.client.methods.RequestBuilder.create(method.name()).setUri(url).setConfig(config);
			headers.forEach(request::addHeader);
			try (CloseableHttpClient client = HttpClients.createDefault(); CloseableHttpResponse response = client.execute(request.build())) {
				RestResponse result = restResponse(response);
				if (result.code() == 400) throw new BadRequest(result.content());
				if (result.code() > 400) throw new AlexandriaException(String.valueOf(result.code()), result.content());
				return result;
			} catch (IOException e) {
				throw new AlexandriaException("500", e.getMessage());
			}
		}

		private static RestResponse restResponse(HttpResponse response) throws IOException {
			InputStream body = response.getEntity() == null ? null : response.getEntity().getContent();
			return new RestResponse(response.getStatusLine().getStatusCode(), response.getAllHeaders(), body);
		}
	}

	public static class RestResponse implements Response {
		private final int code;
		private final Map<String, String> headers = new LinkedHashMap<>();
		private final String content;

		public RestResponse(int code, Header[] headers, InputStream body) throws IOException {
			this.code = code;
			for (Header header : headers) this.headers.put(header.getName(), header.getValue());
			this.content = body == null ? "" : new String(body.readAllBytes(), StandardCharsets.UTF_8);
		}

		@Override
		public int code() {
			return code;
		}

		@Override
		public String content() {
			return content;
		}

		@Override
		public Map<String, String> headers() {
			return headers;
		}
	}
}
