/*
 * Boots consul from the command line: it builds the configuration from the arguments and loads the
 * process graph from the store directory under the configured home. It then creates the box, hands
 * it the graph and starts it. After start, it raises the log4j level to ERROR and registers a
 * shutdown hook that calls stop. The store is scanned for every .stash file, whose paths relative
 * to the store directory are passed to the graph loader.
 */
package io.mitenix.consul.box;

import io.mitenix.alexandria.logger.Logger;
import io.mitenix.consul.model.ConsulGraph;
import io.mitenix.magritte.framework.Store;
import io.mitenix.magritte.framework.stores.InMemoryFileStore;
import io.mitenix.magritte.framework.stores.ResourcesStore;
import io.mitenix.magritte.io.model.Stash;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;

public class Main {

    public static void main(String[] args) {
        Logger.info("Starting Consul v." + Utils.currentVersion());
        ConsulConfiguration configuration = new ConsulConfiguration(args);
        // The graph is loaded before the box exists because ConsulBox.beforeStart needs it to have
        // been given through put.
        ConsulGraph graph = loadGraph(configuration);
        Logger.info(graph.processList().size() + " processes loaded");
        // put must come before start, because beforeStart iterates over the graph's processes.
        ConsulBox box = (ConsulBox) new ConsulBox(configuration).put(graph).start();
        // Raised only after start, so log4j messages below ERROR are suppressed only once startup
        // is done.
        io.mitenix.alexandria.logger4j.Logger.setLevel(Level.ERROR);
        // terminal stays null only when no Datahub URL is configured; the box keeps running
        // without it.
        if (box.terminal() == null) Logger.error("Terminal couldn't init");
        // On JVM shutdown, including Ctrl-C, box.stop runs on this separate hook thread.
        Runtime.getRuntime().addShutdownHook(new Thread(box::stop));
    }

    private static ConsulGraph loadGraph(ConsulConfiguration configuration) {
        File storeDir = new File(configuration.home(), "store");
        return ConsulGraph.load(store(storeDir), allStashesInStore(storeDir).toArray(new String[0]));
    }

    private static Store store(File storeDir) {
        return new InMemoryFileStore(storeDir) {
            @Override
            public void writeStash(Stash stash, String path) {
                // Stashes written without a language are tagged Consul before they are stored.
                stash.language = stash.language == null || stash.language.isEmpty() ? "Consul" : stash.language;
                super.writeStash(stash, path);
            }

            @Override
            public Stash stashFrom(String path) {
                Stash stash = super.stashFrom(path);
                if (stash == null || stash.nodes.isEmpty())
                    return stash;
                return stash;
            }
        };
    }

    private static List<String> allStashesInStore(File base) {
        try {
            // A missing store directory yields an empty list, so the graph loads with no stashes.
            if (!base.exists()) return new ArrayList<>();
            List<String> result = new ArrayList<>();
            Files.walkFileTree(base.toPath(), new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
                    // The extension check ignores case, so a file ending in .STASH also qualifies.
                    if (file.toString().toLowerCase().endsWith(".stash"))
                        result.add(relativePathOf(base, file.toUri().toURL()));
                    return FileVisitResult.CONTINUE;
                }
            });
            return result;
        } catch (IOException e) {
            e.printStackTrace();
            return new ArrayList<>();
        }
    }

    private static String relativePathOf(File base, URL url) {
        try {
            if (!url.getProtocol().contains("file")) return new ResourcesStore().relativePathOf(url);
            String absolutePath = new File(url.toURI()).getAbsolutePath();
            if (!absolutePath.startsWith(base.getAbsolutePath())) return new ResourcesStore().relativePathOf(url);
            // E.g. base /srv/store and file /srv/store/procs/a.stash give procs/a.stash, where the
            // extra 1 skips the separator; non-file URLs and files outside the base go to
            // ResourcesStore, and a bad URI gives null.
            return absolutePath.equals(base.getAbsolutePath()) ? "" : absolutePath.substring(base.getAbsolutePath().length() + 1);
        } catch (URISyntaxException ignored) {
        }
        return null;
    }

}
