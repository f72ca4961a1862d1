/*
 * Tracks which printers should be watched, as a map from printer name to a monitor flag, and hands
 * the flagged ones to a PrinterMonitorService. configure fills the map from the "printers" JSON
 * setting, or from the printers the service discovers when that setting gives none. It also
 * creates the service, so configure must run before onStart or onStop. currentConfiguration writes
 * the map back in the same JSON shape that configure reads.
 */
package io.mitenix.consul.printermonitoringactivity;

import com.google.gson.reflect.TypeToken;

import io.mitenix.alexandria.Json;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class MonitoringActivity implements Activity {

	public static final String PRINTERS = "printers";
	public static final String ACTIVITY_ID = "printer-monitoring-activity";

	private Context context;
	private Store store;
	/**
	 * Keyed by printer name; the value says whether the printer is polled once the activity
	 * starts.
	 */
	private Map<String, Boolean> printers = new ConcurrentHashMap<>();
	private PrinterMonitorService service;

	@Override
	public String id() {
		return ACTIVITY_ID;
	}

	@Override
	public Result configure(Context context, Store store) {
		this.context = context;
		this.store = store;
		String printersJson = context.initialConfiguration().get(PRINTERS);
		// A missing setting gives an empty map; a printer name repeated in the JSON makes
		// Collectors.toMap throw IllegalStateException.
		this.printers = printersFrom(printersJson);
		this.service = new PrinterMonitorService(context, store);
		// Discovery runs only when the setting is absent or lists no printers, and every
		// discovered printer starts as false, so onStart polls none of them until the
		// configuration sets them to true.
		if (printers.isEmpty()) printers.putAll(asMap(service.readPrinters()));
		return new Result(true, "Activity configured successfully. Found " + this.printers.size() + " printers");
	}

	@Override
	public Map<String, String> currentConfiguration() {
		// Flags are written as the strings "true"/"false" because Entry holds the flag as a String
		// and printersFrom parses it back with Boolean.valueOf.
		return Map.of(PRINTERS, Json.toJson(printers.entrySet().stream().map(e -> new Entry(e.getKey(), e.getValue().toString())).toList()));
	}

	@Override
	public Result onStart() {
		// Only entries whose value is true reach the service; an all-false map leaves the service
		// idle.
		this.service.start(this.printers.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).toList());
		return new Result(true, "Started successfully");
	}

	@Override
	public Result onStop() {
		try {
			this.service.stop();
			return new Result(true, "Stopped successfully");
		} catch (Exception e) {
			Logger.error(e);
			return new Result(false, e.getMessage());
		}
	}


	private static Map<String, Boolean> printersFrom(String json) {
		if (json == null) return new ConcurrentHashMap<>();
		List<Entry> entries = Json.fromJson(json, new TypeToken<List<Entry>>() {
		}.getType());
		// Boolean.valueOf is true only for "true" in any letter case, so a null, misspelled or
		// empty monitor value means false.
		return new ConcurrentHashMap<>(entries.stream().collect(Collectors.toMap(e -> e.printer, e -> Boolean.valueOf(e.monitor))));
	}

	private Map<String, Boolean> asMap(List<String> printers) {
		// A name listed twice by the discovery script would make toMap throw.
		return printers.stream().collect(Collectors.toMap(p -> p, p -> false));
	}

	private record Entry(String printer, String monitor) {
	}

}
