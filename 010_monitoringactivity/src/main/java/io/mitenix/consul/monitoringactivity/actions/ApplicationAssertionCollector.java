/*
 * Turns the host's process list into application assertions in two passes. javaApplications asks
 * JavaProcessMonitor for the JVMs among processes named java, fills each through SchemaMapper with
 * its matching OS process, attaches its operations and caches the result. applications groups the
 * non-OS processes by name and maps each group to an assertion. It drops any group already covered
 * by a cached Java application, so a JVM is not reported twice. The process list is read once in
 * the constructor, so every call works on that snapshot.
 */
package io.mitenix.consul.monitoringactivity.actions;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.monitoringactivity.service.AppMonitorService;
import io.mitenix.cosmos.datahub.datamarts.master.entities.ApplicationJava;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Observable;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ApplicationJavaAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ObservableAssertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ApplicationAssertionCollector {

	private final Activity.Context context;
	private final List<? extends Activity.System.OSProcess> processes;
	private final SchemaMapper schemaMapper;
	private final JavaProcessMonitor javaProcessMonitor;
	private final String host;
	private List<ApplicationJavaAssertion> javaApps = null;


	public ApplicationAssertionCollector(Activity.Context context, Activity.Store store, Map<String, String> tags) throws Exception {
		this.context = context;
		this.processes = context.system().operatingSystem().processes();
		// Host used when a JVM cannot be attached locally and must be reached through the JMX port
		// on its command line; localhost when remote-server is not configured.
		this.host = context.initialConfiguration().getOrDefault("remote-server", "localhost");
		this.schemaMapper = new SchemaMapper(context.hostName(), context.observer(), store, tags);
		this.javaProcessMonitor = new JavaProcessMonitor(context, context.hostName());
	}

	public List<ApplicationJavaAssertion> javaApplications() {
		List<ApplicationJavaAssertion> list = javaProcessMonitor.extractInfo(host, processes.stream().filter(p -> p.name().equals("java")).toList()).stream()
				.filter(app -> !app.pids().contains(0))
				.map(p -> (ApplicationJavaAssertion) schemaMapper.fill(p, context.hostName(), osProcess(p.pids().get(0))))
				.map(a -> (ApplicationJavaAssertion) a.operationList(appOperations(a)))
				.toList();
		// Cached so applications() can exclude these processes without querying the JVMs again.
		this.javaApps = list;
		return list;
	}

	public ApplicationJavaAssertion observerAssertion() {
		return javaProcessMonitor.consulApplicationInfo();
	}

	public List<ApplicationAssertion> applications() {
		// Forces the Java pass first, since isIn below needs javaApps to be non-null.
		if (javaApps == null) javaApplications();
		try {
			// Grouping by name yields one assertion per program, e.g. three nginx worker processes
			// form a single group; this local map shadows the processes field.
			final Map<String, List<Activity.System.OSProcess>> processes = this.processes.stream()
					.filter(p -> !p.isOSProcess())
					.collect(Collectors.groupingBy(Activity.System.OSProcess::name));
			if (processes.isEmpty()) Logger.error("Processes are empty");
			return processes.values().stream()
					.filter(ps -> !ps.isEmpty())
					.map(p -> schemaMapper.map(context.observer(), context.hostName(), p))
					.filter(p -> !isIn(javaApps, p))
					.toList();

		} catch (Exception e) {
			Logger.error(e);
			return List.of();
		}
	}

	private List<ObservableAssertion.Operation> appOperations(ApplicationJavaAssertion a) {
		// Operations already stored for this application id in the master datamart are kept; an
		// unknown id or a missing list starts from an empty list.
		final ApplicationJava javaApplication = context.terminal().master().applicationJava(a.id());
		return operations(javaApplication == null || javaApplication.operationList() == null ? List.of() : javaApplication.operationList());
	}

	private List<ObservableAssertion.Operation> operations(List<Observable.Operation> currentOperations) {
		final ArrayList<ObservableAssertion.Operation> operations = new ArrayList<>(currentOperations.stream().map(this::assertionOf).toList());
		// Appends each activity operation whose activity and name pair is not already stored, e.g.
		// stored (A,x) plus activity operations (A,x),(A,y) gives (A,x),(A,y), keeping the stored
		// (A,x).
		AppMonitorService.activityOperations().stream().filter(o -> currentOperations.stream().noneMatch(ao -> ao.activity().equals(o.activity()) && ao.name().equals(o.name()))).forEach(operations::add);
		return operations;
	}

	private ObservableAssertion.Operation assertionOf(Observable.Operation operation) {
		// A null procedure list is copied as an empty one.
		final List<ObservableAssertion.Operation.Procedure> procedures = operation.procedureList() == null ? Collections.emptyList() : procedures(operation);
		ObservableAssertion.Operation assertion = new ObservableAssertion.Operation()
				.name(operation.name())
				.activity(operation.activity());
		if (procedures != null) assertion.procedureList(procedures);
		return assertion;
	}

	private List<ObservableAssertion.Operation.Procedure> procedures(Observable.Operation operation) {
		return operation.procedureList().stream().map(this::procedureOf).toList();
	}

	private ObservableAssertion.Operation.Procedure procedureOf(Observable.Operation.Procedure p) {
		ObservableAssertion.Operation.Procedure procedure = new ObservableAssertion.Operation.Procedure()
				.name(p.name())
				.returnType(p.returnType())
				.description(p.description());
		// Parameters are copied only when present, otherwise the assertion's parameter list stays
		// unset.
		if (p.parameterList() != null) procedure.parameterList(map(p.parameterList()));
		return procedure;
	}

	private List<ObservableAssertion.Operation.Procedure.Parameter> map(List<Observable.Operation.Procedure.Parameter> parameters) {
		return parameters.stream().map(p -> new ObservableAssertion.Operation.Procedure.Parameter()
				.name(p.name())
				.type(p.type())).toList();
	}

	private List<Activity.System.OSProcess> osProcess(Integer pid) {
		// Wraps the process with this pid in a one-element list, or returns an empty list when
		// none matches, for SchemaMapper.fill.
		final Activity.System.OSProcess osProcess = processes.stream().filter(pr -> pr.processID() == pid).findFirst().orElse(null);
		return osProcess == null ? List.of() : List.of(osProcess);
	}

	/**
	 * True when some Java app's pids contain every pid of app. An assertion with no pids matches any
	 * Java app and is filtered out.
	 */
	private static boolean isIn(List<? extends ApplicationJavaAssertion> javaApps, ApplicationAssertion app) {
		return javaApps.stream().anyMatch(jp -> new HashSet<>(jp.pids()).containsAll(app.pids()));
	}
}
