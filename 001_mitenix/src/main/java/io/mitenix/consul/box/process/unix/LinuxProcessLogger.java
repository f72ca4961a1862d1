/*
 * Tails each process's log file on its own thread and publishes new text, as well as start and
 * exit notices, as ProcessLog events to the terminal when logsPublish is true. log starts a Tailer
 * and records it in a concurrent map keyed by process. The tailer reads appended bytes every 500
 * ms. Once the process handler reports that the process is not running, the tailer calls
 * notifyStop, which removes the tailer and publishes the exit code. lastExecutionLog returns the
 * file text that follows the last exit marker.
 */
package io.mitenix.consul.box.process.unix;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.cesar.datahub.events.consul.process.ProcessLog;
import io.mitenix.consul.box.ConsulConfiguration;
import io.mitenix.consul.box.ConsulTerminal;
import io.mitenix.consul.box.Utils;
import io.mitenix.consul.box.process.ProcessLogger;
import io.mitenix.consul.model.Process;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class LinuxProcessLogger implements ProcessLogger {
    public static final String EXITED_TEXT = "Process exited with code: ";
    private final String serverId;
    private final File logsDirectory;
    private final ConsulTerminal terminal;
    private final String deployUser;
    private final String deployGroup;
    private final boolean logsPublish;
    /**
     * Concurrent because tailer threads reach release through notifyStop; a second log call for
     * the same process replaces the stored tailer.
     */
    private final Map<Process, Tailer> processes = new ConcurrentHashMap<>();

    public LinuxProcessLogger(String serverId, File logsDirectory, ConsulTerminal terminal, ConsulConfiguration conf) {
        this.serverId = serverId;
        this.logsDirectory = logsDirectory;
        this.terminal = terminal;
        this.deployUser = conf.deployUser();
        this.deployGroup = conf.deployGroup();
        // Boolean.parseBoolean gives true only for "true" in any case, so null or any other text
        // turns publishing off.
        this.logsPublish = Boolean.parseBoolean(conf.logsPublish());
    }

    @Override
    public void log(Process process) {
        // The tailer starts at the file's current length, so only output written after this call
        // is published.
        final Tailer tailer = new Tailer(process, logFile(process), onNewLog(process), this::notifyStop);
        new Thread(tailer).start();
        processes.put(process, tailer);
    }

    private OnNewLine onNewLog(Process p) {
        return log -> sendMessage(p, log);
    }

    /**
     * Runs on the tailer thread. release clears shouldIRun before the exit code is read, so the
     * tailer performs at most one more read and then leaves its loop.
     */
    public void notifyStop(Process p) {
        release(p);
        int exitValue = p.processHandler().exitValue();
        // An exit value of 1 publishes "Process exited with code: 1", while -1000 from failed
        // status parsing publishes nothing.
        if (exitValue < 0) return;
        String log = exitMessage(exitValue);
        sendMessage(p, log);
    }

    public void release(Process process) {
        final Tailer tailer = processes.get(process);
        if (tailer != null) tailer.stop();
        processes.remove(process);
    }

    @Override
    public String lastExecutionLog(Process process) {
        return lastExecutionLog(logFile(process).toPath());
    }

    void notifyStart(Process p) {
        String message = "Starting process " + p.identifier() + " v." + p.artifact().version() + "...";
        sendMessage(p, message);
    }

    private String lastExecutionLog(Path path) {
        try {
            String text = Files.readString(path, StandardCharsets.UTF_8);
            int index = text.lastIndexOf(EXITED_TEXT);
            // A missing marker (-1) or a marker at offset 0 returns the whole file; for
            // "a\nProcess exited with code: 0\nb\n" the result is "b\n".
            if (index <= 0) return text;
            String substring = text.substring(index);
            // If no newline follows the marker, indexOf gives -1, so the substring starts at 0 and
            // keeps the marker line.
            return substring.substring(substring.indexOf("\n") + 1);
        } catch (IOException e) {
            Logger.error(e);
            return "";
        }
    }

    /**
     * Creates the parent directories and an empty file when absent, gives it to the deploy user
     * and group and sets owner-only read and write bits; failures are logged and the File is
     * returned anyway.
     */
    private File logFile(Process process) {
        File file = new File(logsDirectory, process.logFileName());
        if (!file.exists()) {
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
                Utils.changeOwner(file, deployUser, deployGroup);
                file.setWritable(true, true);
                file.setReadable(true, true);
            } catch (IOException e) {
                Logger.error(e);
            }
        }
        return file;
    }

    private static class Tailer implements Runnable {

        private final int interval = 500;
        private final Process process;
        private final File file;
        private long lastKnownPosition = 0;
        private volatile boolean shouldIRun = true;
        private final OnNewLine onNewLine;
        private final OnProcessStop onProcessStop;

        public Tailer(Process process, File file, OnNewLine onNewLine, OnProcessStop onProcessStop) {
            this.process = process;
            this.file = file;
            this.onNewLine = onNewLine;
            this.onProcessStop = onProcessStop;
            // Starting at the existing length skips earlier runs' output.
            lastKnownPosition = file.length();
        }

        public void stop() {
            shouldIRun = false;
        }

        public void run() {
            try {
                while (shouldIRun) {
                    Thread.sleep(interval);
                    // once the process has stopped, pending output is still read before leaving
                    if (!process.processHandler().isRunning()) {
                        onProcessStop.onProcessStop(process);
                        // A stopped process with no unread bytes ends the thread here; otherwise
                        // execution falls through to one final read.
                        if (file.length() <= lastKnownPosition) return;
                    }
                    if (file.length() <= lastKnownPosition) continue;
                    read();
                }
            } catch (Exception e) {
                // Any exception, including an interrupt during sleep, ends tailing without calling
                // onProcessStop.
                stop();
            }
        }

        private void read() throws IOException {
            try (RandomAccessFile accessFile = new RandomAccessFile(file, "r")) {
                accessFile.seek(lastKnownPosition);
                String log = readAll(accessFile);
                if (!log.isEmpty()) onNewLine.onNewLog(log);
                // The next read resumes at the pointer reached, after the last line read, even if
                // that line had no terminating newline.
                lastKnownPosition = accessFile.getFilePointer();
            }
        }

        private String readAll(RandomAccessFile accessFile) throws IOException {
            StringBuilder builder = new StringBuilder();
            String line;
            // readLine takes each byte as one char: the line's bytes are decoded again as UTF-8
            while ((line = accessFile.readLine()) != null)
                builder.append(new String(line.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).append(System.getProperty("line.separator"));
            return builder.toString();
        }
    }

    public interface OnNewLine {
        void onNewLog(String log);
    }

    public interface OnProcessStop {
        void onProcessStop(Process process);
    }

    private void sendMessage(Process process, String log) {
        // Trims the text and folds "message:", an optional space, then newline, tab, newline, tab
        // into "message:", so "message: \n\t\n\tboom" becomes "message:boom".
        ProcessLog processLog = newLog(process, log.trim().replaceAll("message:[ ]?\n\t\n\t", "message:"));
        // The event is built even when it is not published.
        if (logsPublish && terminal != null) terminal.publish(processLog);
    }

    private void saveInFile(Process p, String log) {
        try {
            // Wraps the text in two newlines on each side and appends it, encoding with the
            // platform default charset.
            Files.write(logFile(p).toPath(), ("\n\n" + log + "\n\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            Logger.error(e);
        }
    }

    private ProcessLog newLog(Process process, String log) {
        return new ProcessLog().ts(Instant.now()).serverId(serverId).id(process.identifier()).value(log);
    }

    private String exitMessage(int exitValue) {
        return EXITED_TEXT + exitValue;
    }
}
