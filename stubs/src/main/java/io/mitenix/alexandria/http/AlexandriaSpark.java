// Stand-in for the alexandria framework's REST server (not available): routes on a Spark service; an
// AlexandriaException's code becomes the HTTP status.
package io.mitenix.alexandria.http;

import io.mitenix.alexandria.exceptions.AlexandriaException;
import io.mitenix.alexandria.http.spark.SparkManager;
import io.mitenix.alexandria.http.spark.SparkPushService;
import io.mitenix.alexandria.logger.Logger;
import spark.Request;
import spark.Response;
import spark.Service;

public class AlexandriaSpark {
	private final Service service;
	private boolean started = false;

	AlexandriaSpark(Service service) {
		this.service = service;
		service.initExceptionHandler(Logger::error);
	}

	public Route route(String path) {
		return new Route(path.startsWith("/") ? path : "/" + path);
	}

	public void start() {
		service.init();
		service.awaitInitialization();
		started = true;
	}

	public void stop() {
		service.stop();
		if (started) service.awaitStop();
		started = false;
	}

	public interface Handler {
		void handle(SparkManager<SparkPushService> manager) throws AlexandriaException;
	}

	public class Route {
		private final String path;

		Route(String path) {
			this.path = path;
		}

		public Route get(Handler handler) {
			service.get(path, (request, response) -> handle(handler, request, response));
			return this;
		}

		public Route post(Handler handler) {
			service.post(path, (request, response) -> handle(handler, request, response));
			return this;
		}

		private Object handle(Handler handler, Request request, Response response) {
			SparkManager<SparkPushService> manager = new SparkManager<>(request);
			response.type("application/json");
			try {
				handler.handle(manager);
				return manager.body() == null ? "" : manager.body();
			} catch (AlexandriaException e) {
				response.status(Integer.parseInt(e.code()));
				return e.message() == null ? "" : e.message();
			} catch (Throwable e) {
				Logger.error(e);
				response.status(500);
				return e.getMessage() == null ? "" : e.getMessage();
			}
		}
	}
}
