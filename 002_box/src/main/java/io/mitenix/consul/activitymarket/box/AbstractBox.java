/*
 * Base lifecycle for an activity-market box: it holds the parsed configuration, installs a console
 * logging handler when built, and drives start and stop through fixed phases. start runs
 * initConnector, then the before-start, service and after-start phases, and stop mirrors this with
 * before-stop, service shutdown and after-stop. In each phase the owner's hook runs before this
 * box's own when an owner is set. Of the service initializers only the REST one does work here,
 * and stopping services halts the shared Spark server it starts.
 */
package io.mitenix.consul.activitymarket.box;

import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.http.AlexandriaSparkBuilder;
import io.mitenix.alexandria.logger.Formatter;
import io.mitenix.alexandria.logger.Logger;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

public abstract class AbstractBox extends Box {
	protected ActivityMarketConfiguration configuration;

	public AbstractBox(String[] args) {
		this(new ActivityMarketConfiguration(args));
	}

	public AbstractBox(ActivityMarketConfiguration configuration) {
		this.configuration = configuration;
		initJavaLogger();
	}

	@Override
	public ActivityMarketConfiguration configuration() {
		return this.configuration;
	}

	/**
	 * Ignores the given object and returns this box, so calls can still be chained.
	 */
	@Override
	public Box put(Object o) {
		return this;
	}

	public abstract void beforeStart();

	@Override
	public Box start() {
		initConnector();
		if (owner != null) owner.beforeStart();
		beforeStart();
		if (owner != null) owner.startServices();
		startServices();
		if (owner != null) owner.afterStart();
		afterStart();
		return this;
	}

	public abstract void afterStart();

	public abstract void beforeStop();

	@Override
	public void stop() {
		if (owner != null) owner.beforeStop();
		beforeStop();
		if (owner != null) owner.stopServices();
		stopServices();
		if (owner != null) owner.afterStop();
		afterStop();
	}

	@Override
	public void stopServices() {
		AlexandriaSparkBuilder.instance().stop();
	}

	public abstract void afterStop();

	/**
	 * Runs every initializer in a fixed order; the protected ones can be overridden by subclasses,
	 * the private ones cannot.
	 */
	public void startServices() {
		initUI();
		initAgenda();
		initRestServices();
		initSoapServices();
		initJmxServices();
		initTerminal();
		initMessagingServices();
		initSentinels();
		initSlackBots();
		initWorkflow();
		initCli();
	}

	private void initRestServices() {
		// No port, or an empty one, means no HTTP server is set up or started; a non-numeric port
		// makes parseInt throw.
		if (configuration().get("port") == null || configuration().get("port").isEmpty()) return;
		AlexandriaSparkBuilder.setup(Integer.parseInt(configuration().get("port")), "www/");
		// The cast requires the concrete box to be an ActivityMarketBox, otherwise it throws
		// ClassCastException.
		ApiService.setup(AlexandriaSparkBuilder.instance(), (ActivityMarketBox) this);
		AlexandriaSparkBuilder.instance().start();
		Logger.info("Rest service api: started at port " + configuration().get("port") + "!");
	}

	private void initSoapServices() {

	}

	private void initMessagingServices() {
	}

	private void initJmxServices() {

	}

	private void initSlackBots() {

	}

	private void initUI() {

	}

	protected void initConnector() {

	}

	protected void initTerminal() {

	}

	protected void initSentinels() {

	}

	protected void initWorkflow() {

	}

	protected void initAgenda() {
	}

	protected void initCli() {

	}

	protected void initJavaLogger() {
		final java.util.logging.Logger javaLogger = java.util.logging.Logger.getGlobal();
		final ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.INFO);
		handler.setFormatter(new Formatter());
		// Turning off parent handlers keeps records from also reaching the root logger's handlers,
		// so each one prints once through this INFO-level handler.
		javaLogger.setUseParentHandlers(false);
		javaLogger.addHandler(handler);
		io.mitenix.alexandria.logger4j.Logger.init();
	}

	public static URL url(String url) {
		try {
			return new URI(url).toURL();
		} catch (MalformedURLException | URISyntaxException e) {
			// Invalid syntax or a malformed URL yields null, so callers must check the result.
			return null;
		}
	}
}
