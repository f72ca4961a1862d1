/*
 * Provides the lifecycle skeleton for the consul box: it holds the configuration and a scheduler,
 * installs a console logger on construction, and drives start and stop as a fixed series of hooks.
 * For each phase (before, services, after), the owner's hook runs first if an owner is set, then
 * this box's own. startServices brings up the HTTP REST API, the JMX server, the messaging
 * listener and the sentinels on the shared scheduler. Several of those steps cast this to
 * ConsulBox, so they need a ConsulBox instance.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.http.AlexandriaSparkBuilder;
import io.mitenix.alexandria.jmx.JMXServer;
import io.mitenix.alexandria.logger.Formatter;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.scheduler.AlexandriaScheduler;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.ConsoleHandler;
import java.util.logging.Level;

public abstract class AbstractBox extends Box {

	protected ConsulConfiguration configuration;
	protected JMXServer jmx;
	/**
	 * Created with the box and handed to the sentinels in initSentinels; other code reaches it
	 * through scheduler().
	 */
	private AlexandriaScheduler scheduler = new AlexandriaScheduler();

	public AbstractBox(String[] args) {
		this(new ConsulConfiguration(args));
	}

	public AbstractBox(ConsulConfiguration configuration) {
		this.configuration = configuration;
		// Runs in the base constructor, so the global java.util.logging logger is configured
		// before any subclass constructor body runs and logs.
		initJavaLogger();
	}

	@Override
	public ConsulConfiguration configuration() {
		return this.configuration;
	}

	@Override
	public Box put(Object o) {
		return this;
	}

	abstract public void beforeStart();

	@Override
	public Box start() {
		// The connector hook runs before every before-start hook, and in each later phase the
		// owner acts before this box does.
		initConnector();
		if (owner != null)
			owner.beforeStart();
		beforeStart();
		if (owner != null)
			owner.startServices();
		startServices();
		if (owner != null)
			owner.afterStart();
		afterStart();
		return this;
	}

	abstract public void afterStart();

	abstract public void beforeStop();

	@Override
	public void stop() {
		if (owner != null)
			owner.beforeStop();
		beforeStop();
		if (owner != null)
			owner.stopServices();
		stopServices();
		if (owner != null)
			owner.afterStop();
		afterStop();
	}

	@Override
	public void stopServices() {
		// Stops the shared Spark server instance that initRestServices set up and started.
		AlexandriaSparkBuilder.instance().stop();
	}

	abstract public void afterStop();

	@Override
	public void startServices() {
		// Services come up in this fixed order, so the REST server is already listening before
		// JMX, messaging and sentinels are initialized.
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

	public AlexandriaScheduler scheduler() {
		return scheduler;
	}

	private void initRestServices() {
		if ("15000".isEmpty()) return;
		// Configures the singleton Spark builder on port 15000, serving static files from www/,
		// and registers the API routes on that same instance before starting it.
		AlexandriaSparkBuilder.setup(Integer.parseInt("15000"), "www/");
		ApiRestService.setup(AlexandriaSparkBuilder.instance(), (ConsulBox) this);

		AlexandriaSparkBuilder.instance().start();
		Logger.info("Rest service api-rest: started at port " + Integer.parseInt("15000") + "!");
	}

	private void initSoapServices() {

	}

	private void initMessagingServices() {
		ConsulBox box = (ConsulBox) this;
		// A JMS listener is wired only when ConsulBox has created a Datahub connector, which its
		// beforeStart does only when a Datahub URL is configured.
		if (box.datahubConnector() != null) new ConsulJMSService(box.datahubConnector().connection(), box);
	}

	private void initJmxServices() {
		// The returned JMX server is kept in the protected jmx field for subclasses.
		jmx = new JMXJmx().init((ConsulBox) this);
		Logger.info("Jmx service jmx: started!");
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
		// Sentinels are scheduled on this box's scheduler and receive the configured home
		// directory and the box.
		Sentinels.init(scheduler, configuration.home(), (ConsulBox) this);
	}

	protected void initWorkflow() {
	}

	protected void initAgenda() {
	}

	protected void initCli() {
	}

	protected void initJavaLogger() {
		// Turns off parent handlers and adds one console handler at INFO with the library
		// Formatter, so global records go only through this handler; it then initializes the log4j
		// wrapper.
		final java.util.logging.Logger logger = java.util.logging.Logger.getGlobal();
		final ConsoleHandler handler = new ConsoleHandler();
		handler.setLevel(Level.INFO);
		handler.setFormatter(new Formatter());
		logger.setUseParentHandlers(false);
		logger.addHandler(handler);
		io.mitenix.alexandria.logger4j.Logger.init();
	}

	protected URL url(String url) {
		// Returns null instead of throwing when the string is not a valid URL, so callers must
		// check for null.
		try {
			return new URL(url);
		} catch (MalformedURLException e) {
			return null;
		}
	}
}
