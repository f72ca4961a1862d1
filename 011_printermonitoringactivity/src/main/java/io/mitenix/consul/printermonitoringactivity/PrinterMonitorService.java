/*
 * Runs batch scripts that are bundled in a resource archive and unpacked into a "monitor" folder,
 * and publishes what they report. The constructor unpacks the scripts. readPrinters lists the
 * printers once. start gives each printer its own thread, which polls a status script every minute
 * and turns the numeric result into a label through PrinterStates. A label is published only when
 * it changes. The threads and stop share currentProcesses, which is a synchronized list, so that
 * stop can kill scripts that are still running.
 */
package io.mitenix.consul.printermonitoringactivity;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.framework.Activity;
import io.mitenix.consul.terminal.Terminal;
import io.mitenix.cosmos.datahub.datamarts.master.MasterDatamart;
import io.mitenix.cosmos.datahub.datamarts.master.entities.Hardware;
import io.mitenix.cosmos.datahub.messages.monitoring.Status;
import io.mitenix.cosmos.datahub.messages.universe.HardwareAssertion;
import io.mitenix.cosmos.datahub.messages.universe.ObservableAssertion;
import io.mitenix.sumus.chronos.State;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

public class PrinterMonitorService {
	private final Activity.Context context;
	private final Terminal terminal;
	private File dir;
	private ExecutorService service;

	/**
	 * Holds the status processes currently running so that stop can destroy them.
	 */
	private final List<Process> currentProcesses = Collections.synchronizedList(new ArrayList<>());

	public PrinterMonitorService(Activity.Context context, Activity.Store store) {
		this.context = context;
		this.terminal = this.context.terminal();
		try {
			this.dir = new File(store.workingDirectory(), "monitor");
			// Old contents are removed so that scripts left from an earlier run are never reused.
			if (dir.exists()) FileUtils.deleteDirectory(dir);
			dir.mkdirs();
			InputStream stream = getClass().getClassLoader().getResourceAsStream("printer-status-monitor.tar");
			// If the resource is missing, the folder stays empty and later script launches fail
			// with IOException, which is logged.
			if (stream != null) {
				File file = new File(dir, "printer-status-monitor.tar");
				try (stream; OutputStream output = new FileOutputStream(file)) {
					copy(stream, output);
				}
				GZipUncompress.uncompressTarGZ(file, dir);
				file.delete();
			} else Logger.error("resource not found");

		} catch (IOException e) {
			Logger.error(e);
		}
	}

	public List<String> readPrinters() {
		try {
			Process process = new ProcessBuilder(new File(dir, "printers.bat").getAbsolutePath())
					.directory(this.dir.getAbsoluteFile())
					.start();
			process.waitFor(10L, TimeUnit.SECONDS);
			List<String> response = Arrays.asList(new String(process.getInputStream().readAllBytes()).trim().replace("\r\n", "\n").split("\n"));
			Logger.info(String.join("; ", response));
			// The first output line is dropped: the output "Name\nA\nB" yields [A, B], and empty
			// output splits to [""], which yields an empty list.
			return response.subList(1, response.size());
		} catch (IOException | InterruptedException e) {
			Logger.error(e);
			return List.of();
		}
	}

	public void start(List<String> printers) {
		if (printers.isEmpty()) return;
		// One thread per printer lets each polling loop block on its own script without delaying
		// the others.
		service = Executors.newFixedThreadPool(printers.size());
		for (String printer : printers) {
			// "Office Printer" becomes "Office_Printer" in ids and observables, while the script
			// still receives the raw name.
			String id = printer.replace(" ", "_");
			publishAssertion(id);
			service.submit(() -> {
				// Starting at -1 means the first reading differs and is published.
				int lastState = -1;
				while (true) {
					try {
						// stderr is merged into stdout, so error text from the script fails
						// parseInt and is only logged.
						Process process = new ProcessBuilder(new File(dir, "printer-status.bat").getAbsolutePath(), printer).redirectErrorStream(true).directory(dir).start();
						currentProcesses.add(process);
						process.waitFor(10L, TimeUnit.SECONDS);
						List<String> response = Arrays.asList(new String(process.getInputStream().readAllBytes()).trim().replace("\r\n", "\n").split("\n"));
						currentProcesses.remove(process);
						// Output split over several lines is joined before parsing; on a parse
						// failure lastState is kept.
						int newState = Integer.parseInt(String.join("", response));
						if (lastState != newState) publishStatus(PrinterStates.get(newState), id);
						lastState = newState;
					} catch (IOException | NumberFormatException e) {
						Logger.error(e);
					} catch (InterruptedException ignored) {
						// interrupted by stop(): end polling this printer
						return;
					}
					try {
						// every round, failed or not, pauses before the next
						Thread.sleep(60000);
					} catch (InterruptedException ignored) {
						return;
					}
				}
			});
		}
	}

	private void publishStatus(String state, String id) {
		String observable = observable(id);
		try {
			MasterDatamart.ReelNode reelNode = this.terminal.master().statusReel(observable);
			// Publishes when the status reel does not exist yet, or when its latest "On" signal
			// differs from the new label.
			if (!reelNode.exists() || !state.equals(currentValue(reelNode)))
				terminal.publish(new Status(context.ss() + "." + id)
						.group("state")
						.observable(observable)
						.signals(List.of(state.trim())));
		} catch (MasterDatamart.ReelNotAvailableException e) {
			Logger.error(e);
		}
	}

	private static String currentValue(MasterDatamart.ReelNode reelNode) throws MasterDatamart.ReelNotAvailableException {
		// Takes the signal of the first "state" shot whose state is On, or null if there is none;
		// null never equals a label, so publishing follows.
		return reelNode.lastShots("state").stream().filter(s -> s.state == State.On).map(s -> s.signal).findFirst().orElse(null);
	}

	private void publishAssertion(String printer) {
		ObservableAssertion assertion = assertion(printer);
		Hardware hardware = terminal.master().hardware(assertion.id());
		// The assertion is published only for hardware that the master does not know yet; the ids
		// it does know are logged.
		if (hardware == null) {
			terminal.master().hardwares().forEach(h -> Logger.info(h.id()));
			terminal.publish(assertion);
		}
	}

	private String observable(String id) {
		return context.hostName() + "." + id;
	}

	public ObservableAssertion assertion(String printer) {
		// The hardware id is prefixed with the observer, while the observable is prefixed with the
		// host name.
		return new HardwareAssertion(context.observer() + "." + printer, observable(printer))
				.model("printer")
				.label(printer)
				.observer(context.observer());
	}

	public void stop() {
		// Killing the scripts first releases threads blocked in waitFor; shutdownNow then
		// interrupts the threads, which return from waitFor or sleep.
		currentProcesses.forEach(Process::destroy);
		currentProcesses.clear();
		if (service != null) this.service.shutdownNow();
	}

	public static void copy(InputStream input, OutputStream output) throws IOException {
		// Copies in 1 KB chunks until read returns -1; it closes neither stream, so the caller
		// must close them.
		byte[] buffer = new byte[1024];
		int bytesRead;
		while ((bytesRead = input.read(buffer)) != -1) output.write(buffer, 0, bytesRead);
	}
}
