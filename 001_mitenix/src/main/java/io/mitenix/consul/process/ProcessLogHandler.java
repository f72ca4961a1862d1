/*
 * Streams the output of launched processes. For each one, a background reader polls the merged
 * output about every half second, appends each chunk to the process's log file and publishes it as
 * a ProcessLog event on the process log channel. When the process ends, a final exit-code message
 * goes the same way and the reader removes its own entry. lastExecutionLog reads back only what
 * follows the last exit marker.
 */
package io.mitenix.consul.process;

import io.mitenix.alexandria.event.Event;
import io.mitenix.alexandria.event.EventHub;
import io.mitenix.alexandria.logger.Logger;
import io.mitenix.alexandria.message.MessageBuilder;
import io.mitenix.consul.Channels;
import io.mitenix.consul.box.schemas.ProcessLog;
import io.mitenix.consul.graph.Process;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessLogHandler {
    public static final String EXITED_TEXT = "Process exited with code: ";
    private final String serverId;
    private final File logsDirectory;
    private final EventHub hub;
    /**
     * Keyed by graph process; calling log again for the same process replaces the entry without
     * stopping the earlier reader.
     */
    private Map<Process, EventLogReader> processes = new ConcurrentHashMap<>();

    public ProcessLogHandler(String serverId, File logsDirectory, EventHub hub) {
        this.serverId = serverId;
        this.logsDirectory = logsDirectory;
        this.hub = hub;
    }

    void log(Process process, java.lang.Process systemProcess) {
        EventLogReader reader = new EventLogReader(process, systemProcess);
        processes.put(process, reader);
        reader.start();
    }

    /**
     * Runs on the reader's own thread once sniff returns, so the stop here only sets the interrupt
     * flag on a thread that is already finishing.
     */
    private void release(Process process) {
        EventLogReader eventLogReader = processes.get(process);
        if (eventLogReader != null) eventLogReader.stop();
        processes.remove(process);
    }

    public String lastExecutionLog(Process process) {
        return lastExecutionLog(logFile(process).toPath());
    }

    /**
     * Returns the text after the line holding the last exit marker: 'a\n\nProcess exited with
     * code: 0\n\nb' yields '\nb'. With no marker, or one at position 0, the whole file is
     * returned, and a read failure returns an empty string.
     */
    private String lastExecutionLog(Path path) {
        try {
            String text = Files.readString(path, StandardCharsets.UTF_8);
            int index = text.lastIndexOf(EXITED_TEXT);
            if (index <= 0) return text;
            String substring = text.substring(index);
            return substring.substring(substring.indexOf("\n") + 1);
        } catch (IOException e) {
            Logger.error(e.getMessage(), e);
            return "";
        }
    }

    private File logFile(Process process) {
        return new File(logsDirectory, process.logFileName());
    }

    private class EventLogReader {
        private Process process;
        private Thread thread;
        private Thread lineThread;

        /**
         * The thread is placed in a new 'loggers' thread group and named after the string form of
         * the process's artifact.
         */
        EventLogReader(Process process, java.lang.Process systemProcess) {
            this.process = process;
            this.thread = new Thread(new ThreadGroup("loggers"), () -> {
                sniff(systemProcess);
                release(process);
            }, "logger of " + process.artifact());
        }

        void start() {
            thread.start();
        }

        void stop() {
            if (!thread.isInterrupted()) thread.interrupt();
        }

        /**
         * Each pass runs one read and publishes whatever the helper thread has appended. After the
         * process is seen dead, one more pass runs so the last output is flushed, and the next
         * pass sends the exit code and closes the stream.
         */
        private void sniff(java.lang.Process systemProcess) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(systemProcess.getInputStream()));
            StringBuilder builder = new StringBuilder();
            boolean onExit = false;
            while (true) {
                if (onExit) {
                    sendMessage(EXITED_TEXT + systemProcess.exitValue());
                    try {
                        systemProcess.getInputStream().close();
                    } catch (IOException e) {
                        Logger.error(e);
                    }
                    return;
                }
                if (!systemProcess.isAlive()) onExit = true;
                read(reader, builder);
                String newLog;
                // The builder is shared with the line-reading thread, so reading and clearing it
                // happen under the same lock that guards its appends.
                synchronized (builder) {
                    newLog = builder.toString();
                    builder.setLength(0);
                }
                if (!newLog.isEmpty()) sendMessage(newLog);
                sleep();
            }
        }

        private void sleep() {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }
        }

        private void read(BufferedReader reader, StringBuilder builder) {
            try {
                // Only one helper thread reads at a time, and a new one starts only once the last
                // has finished. The join waits at most 500 ms, so this loop never stays blocked
                // inside readLine.
                if (lineThread == null || !lineThread.isAlive()) {
                    lineThread = readLineThread(reader, builder);
                    lineThread.start();
                }
                lineThread.join(500);
            } catch (InterruptedException e) {
                Logger.error(e.getMessage());
            }
        }

        private Thread readLineThread(BufferedReader reader, StringBuilder builder) {
            return new Thread(() -> {
                try {
                    String line;
                    // ready() ends the loop as soon as no input is buffered instead of blocking,
                    // so the thread finishes and the next pass starts a fresh one; I/O errors end
                    // it silently.
                    while (reader.ready() && (line = reader.readLine()) != null) {
                        synchronized (builder) {
                            builder.append(line);
                            builder.append(System.getProperty("line.separator"));
                        }
                    }
                } catch (IOException e) {
                }
            });
        }

        private void sendMessage(String log) {
            // Trims the chunk and turns 'message:', an optional space, then newline, tab, newline
            // into 'message: '. A failed save is logged and the event is still sent.
            ProcessLog processLog = newLog(log.trim().replaceAll("message:[ ]?\n\t\n", "message: "));
            try {
                saveLog(processLog);
            } catch (IOException e) {
                Logger.error(e.getMessage());
            }
            hub.sendEvent(Channels.processLog, new Event(MessageBuilder.toMessage(processLog)));
        }

        private void saveLog(ProcessLog processLog) throws IOException {
            File file = logFile(process);
            // The size is counted in whole MiB, so a 25.9 MiB file counts as 25 and is truncated
            // while a 24.9 MiB file is not.
            long size = file.length() / (1024 * 1024);
            if (size >= 25) truncate(file);
            // Each entry is followed by a blank line, and the file is created when it does not
            // exist.
            java.nio.file.Files.write(file.toPath(), (processLog.value() + "\n\n").getBytes(), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        }

        /**
         * Keeps the later half by character count, dropping roughly the oldest half of the log;
         * the cut can fall in the middle of an entry.
         */
        private void truncate(File file) {
            try {
                String messages = new String(java.nio.file.Files.readAllBytes(file.toPath()));
                java.nio.file.Files.write(file.toPath(), messages.substring(messages.length() / 2).getBytes(), StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            } catch (IOException e) {
                Logger.error(e.getMessage(), e);
            }
        }

        private ProcessLog newLog(String log) {
            return new ProcessLog().ts(Instant.now()).serverId(serverId).id(process.identifier()).value(log);
        }
    }
}
