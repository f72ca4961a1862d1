/*
 * Specializes the box for consul: it derives a server ID from the host name, fills defaults into
 * the configuration, and owns the process graph, process manager, Datahub connector, terminal and
 * process logger. The graph must be given through put before start, because beforeStart hands each
 * process a handler and the logs directory may come from the graph's store. Start extracts helper
 * scripts, connects to Datahub when a URL is configured, picks a Linux or Windows process logger,
 * and then opens a JMS service. Stop sets the shutdown flag first; on Windows, running processes
 * are stopped after the services.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.core.Box;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.box.oshi.OSValidator;
import io.mitenix.consul.box.process.ProcessLogger;
import io.mitenix.consul.box.process.ProcessManager;
import io.mitenix.consul.box.process.unix.LinuxProcessLogger;
import io.mitenix.consul.box.process.win.WinProcessLogger;
import io.mitenix.consul.box.service.ConsulJmsService;
import io.mitenix.consul.model.ConsulGraph;
import io.mitenix.magritte.framework.stores.FileSystemStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.concurrent.atomic.AtomicBoolean;

public class ConsulBox extends AbstractBox {

    /**
     * The host name with dots replaced by dashes, e.g. db.local becomes db-local; it is also put
     * into the configuration args as serverId.
     */
    private final String serverId;
    private DatahubConnector datahubConnector;
    private ConsulTerminal terminal;
    private ConsulJmsService jmsService;
    private ConsulGraph graph;
    private ProcessManager processManager;
    private File applicationsDirectory;
    private ProcessLogger processLogger;
    private File logsDirectory;
    /**
     * Set to true in beforeStop and shared through isShuttingDown(), so other code can tell that a
     * stop is in progress.
     */
    private final AtomicBoolean isShuttingDown = new AtomicBoolean(false);
    private boolean processLaunchedOnStart;

    public ConsulBox(ConsulConfiguration configuration) {
        super(configuration);
        this.serverId = calculateServerId();
        configuration.args().put("serverId", serverId);
        init();
    }

    private void init() {
        // A configured logs directory takes precedence; otherwise the field stays null until put
        // receives a graph and falls back to the store's directory.
        if (configuration.logsDirectory() != null) logsDirectory = configuration.logsDirectory();
        applicationsDirectory = configuration.applicationsDirectory();
        // The default workspace is /home/<deployUser>; e.g. deploy user ops gives /home/ops.
        if (configuration.applicationsWorkspace() == null)
            configuration.args().put("applications_workspace", new File("/home/" + configuration().deployUser()).getAbsolutePath());

        // Log truncation and publishing default to the string true only when unset, so explicit
        // values are kept.
        if (configuration.logsTruncate() == null) configuration.args().put("logs_truncate", "true");
        if (configuration.logsPublish() == null) configuration.args().put("logs_publish", "true");
        processManager = new ProcessManager(this);
    }

    @Override
    public Box put(Object o) {
        // Only a ConsulGraph is taken here; any other object goes straight to the base put.
        if (o instanceof ConsulGraph) {
            graph = (ConsulGraph) o;
            // The graph's store is cast to FileSystemStore, and its directory becomes the logs
            // directory when none was configured.
            if (logsDirectory == null) logsDirectory = ((FileSystemStore) graph().core$().store()).directory();
            // Stored back, so the rsyslog rule writes where the tailers read.
            configuration.args().put("logs_directory", logsDirectory.getAbsolutePath());
        }
        super.put(o);
        return this;
    }

    @Override
    public void beforeStart() {
        // Runs before the services start, so the scripts, terminal and process logger exist before
        // any service or process handler uses them.
        extractScripts();
        startConsulTerminal();
        // terminal is null when no Datahub URL is configured, and the logger receives that null.
        processLogger = OSValidator.isUnix() ? new LinuxProcessLogger(serverId(), logsDirectory, terminal, configuration()) : new WinProcessLogger(serverId(), logsDirectory, terminal, configuration());
        // Every process in the graph gets a handler from ProcessManager, so put(graph) must come
        // before start.
        graph.processList().forEach(process -> process.processHandler(ProcessManager.createProcessHandler(this, process)));
    }

    @Override
    public void afterStart() {
        // The JMS service is created only when startConsulTerminal built a connector during
        // beforeStart.
        if (datahubConnector() != null) jmsService = new ConsulJmsService(datahubConnector(), this);
    }

    private void extractScripts() {
        // Both resource streams are closed by try-with-resources even when a write fails; an
        // IOException is logged and start carries on.
        try (InputStream rsyncContinuous = getClass().getResourceAsStream("/scripts/rsync-continuous"); InputStream process = getClass().getResourceAsStream("/scripts/process")) {
            File scripts = scriptsDirectory();
            scripts.mkdirs();
            File file = rsyncContinuousScript();
            // CREATE with TRUNCATE_EXISTING overwrites an older copy on every start; both scripts
            // are then marked executable.
            Files.write(file.toPath(), rsyncContinuous.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            Files.write(new File(scripts, "process").toPath(), process.readAllBytes(), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            file.setExecutable(true);
            new File(scripts, "process").setExecutable(true);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    @Override
    public void beforeStop() {
        // Set before the services stop, so work still running during shutdown can check it.
        isShuttingDown.set(true);
    }

    @Override
    public void afterStop() {
        Logger.info("Shutting down consul");
        // On systems other than Windows, nothing beyond the log line happens here.
        if (!OSValidator.isWindows()) return;
        for (io.mitenix.consul.model.Process process : graph.processList()) {
            io.mitenix.consul.model.Process.Status status = process.status();
            if (!status.equals(io.mitenix.consul.model.Process.Status.Running)) continue;
            // The status is read before stopping and written back afterwards, so a process that
            // was Running is still recorded as Running in the graph after consul stops it.
            processManager.stop(process);
            process.status(status);
        }
    }

    public ConsulTerminal terminal() {
        return terminal;
    }

    public DatahubConnector datahubConnector() {
        return datahubConnector;
    }

    public ConsulGraph graph() {
        return graph;
    }

    public ProcessManager processManager() {
        return processManager;
    }

    public void processManager(ProcessManager processManager) {
        this.processManager = processManager;
    }

    public File scriptsDirectory() {
        // Computed on each call as <applicationsDirectory>/scripts; the directory is created by
        // extractScripts, not here.
        return new File(applicationsDirectory + File.separator + "scripts");
    }

    public File rsyncContinuousScript() {
        return new File(scriptsDirectory(), "rsync-continuous");
    }

    public File applicationsDirectory() {
        return applicationsDirectory;
    }

    public File applicationsWorkspace() {
        // Reads the workspace path from the configuration, which init defaults to
        // /home/<deployUser>.
        return new File(configuration.applicationsWorkspace());
    }

    public void processLaunchedOnStart(boolean value) {
        this.processLaunchedOnStart = value;
    }

    public File logsDirectory() {
        return logsDirectory;
    }

    public String serverId() {
        return serverId;
    }

    public ProcessLogger logHandler() {
        return processLogger;
    }

    private void startConsulTerminal() {
        if (configuration.datahubUrl() == null) return;
        // start() retries every five seconds while the broker is unreachable, so beforeStart
        // blocks here until it connects, is interrupted or hits a JMS error.
        datahubConnector = new DatahubConnector(configuration.datahubUrl(), configuration.datahubUser(), configuration.datahubPassword(), configuration.datahubClientid());
        datahubConnector.start();
        terminal = new ConsulTerminal(datahubConnector);
    }

    private String calculateServerId() {
        try {
            return InetAddress.getLocalHost().getHostName().replace(".", "-");
        } catch (UnknownHostException e) {
            Logger.error(e.getMessage());
            // A fixed ID is used when the local host name cannot be resolved.
            return "consul-default-server";
        }
    }

    public File localRepository() {
        // Without a configured directory, the default Maven local repository under the user's home
        // is used, i.e. ~/.m2/repository.
        return configuration.localRepositoryDirectory() == null ? new File(System.getProperty("user.home"), ".m2" + File.separator + "repository") : configuration.localRepositoryDirectory();
    }

    public AtomicBoolean isShuttingDown() {
        return isShuttingDown;
    }
}
