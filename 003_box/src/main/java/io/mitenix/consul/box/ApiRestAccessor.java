/*
 * Wraps three calls to a remote process service at one base URL. Each method builds a request with
 * the configured timeout, executes it, and converts the response body into a typed result through
 * ResponseAdapter. A BadRequest is rethrown unchanged. Any other AlexandriaException is first
 * queued in the outbox, if one was configured, and then rethrown as InternalServerError.
 */
package io.mitenix.consul.box;

import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.exceptions.BadRequest;
import io.mitenix.alexandria.exceptions.InternalServerError;
import io.mitenix.alexandria.restaccessor.OutBox;
import io.mitenix.alexandria.restaccessor.RequestBuilder;
import io.mitenix.alexandria.restaccessor.Response;
import io.mitenix.alexandria.restaccessor.adapters.ResponseAdapter;
import io.mitenix.alexandria.restaccessor.core.RestAccessorNotifier;
import io.mitenix.consul.box.schemas.ProcessStatus;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class ApiRestAccessor {
	private final URL url;
	private final RestAccessorNotifier notifier = new RestAccessorNotifier();
	/**
	 * Defaults to 120000 ms, which is two minutes; the first constructor keeps this value.
	 */
	private int timeoutMillis = 120000;
	/**
	 * Stays null unless the third constructor is used, and then failed requests are only reported,
	 * not queued.
	 */
	private OutBox outBox = null;

	public ApiRestAccessor(URL url) {
		this.url = url;
	}

	public ApiRestAccessor(URL url, int timeoutMillis) {
		this.url = url;
		this.timeoutMillis = timeoutMillis;
	}

	public ApiRestAccessor(URL url, int timeoutMillis, File outBoxDirectory, int intervalRetrySeconds) {
		this.url = url;
		this.timeoutMillis = timeoutMillis;
		this.outBox = new OutBox(outBoxDirectory, intervalRetrySeconds);
	}

	public Integer postProcessStatus(String process, String operation, Boolean debugging) throws BadRequest, InternalServerError {
		// For example, process "web" gives the path //processes/web/status, with operation and
		// debugging added as query parameters.
		RequestBuilder.Request request = new RequestBuilder(url)
					.timeOut(timeoutMillis)
					.queryParameter("operation", operation)
					.queryParameter("debugging", debugging)
					.build(RequestBuilder.Method.POST, "//processes/" + process + "/status");
		try {
			Response response = request.execute();
			return ResponseAdapter.adapt(response.content(), Integer.class);
		}
		catch (AlexandriaException e) {
			// BadRequest is checked first so that client errors are never queued for retry.
			if (e instanceof BadRequest) throw (BadRequest) e;
			if (outBox != null) outBox.push(request);
			throw new InternalServerError(e.message());
		}
	}

	public ProcessStatus getProcessStatus(String process) throws BadRequest, InternalServerError {
		RequestBuilder.Request request = new RequestBuilder(url)
					.timeOut(timeoutMillis)
					.build(RequestBuilder.Method.GET, "//processes/" + process + "/status");
		try {
			Response response = request.execute();
			return ResponseAdapter.adapt(response.content(), ProcessStatus.class);
		}
		catch (AlexandriaException e) {
			if (e instanceof BadRequest) throw (BadRequest) e;
			// Even this read request is queued when it fails, although its result can no longer
			// reach the caller.
			if (outBox != null) outBox.push(request);
			throw new InternalServerError(e.message());
		}
	}

	public List<String> getProcesses() throws BadRequest, InternalServerError {
		RequestBuilder.Request request = new RequestBuilder(url)
					.timeOut(timeoutMillis)
					.build(RequestBuilder.Method.GET, "//processes");
		try {
			Response response = request.execute();
			// A TypeToken is needed because a plain class literal cannot carry the String element
			// type of the list.
			return ResponseAdapter.adapt(response.content(), new TypeToken<ArrayList<String>>(){}.getType());
		}
		catch (AlexandriaException e) {
			if (e instanceof BadRequest) throw (BadRequest) e;
			if (outBox != null) outBox.push(request);
			throw new InternalServerError(e.message());
		}
	}
}
