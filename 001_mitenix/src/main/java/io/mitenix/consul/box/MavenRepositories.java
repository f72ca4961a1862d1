/*
 * Builds Eclipse Aether remote repository definitions for a process artifact's repository. The ID,
 * URL and snapshot flag come from the Artifactory model, and credentials come from the Maven
 * settings server with the same ID. An HTTP proxy is added from system properties when one is set.
 */
package io.mitenix.consul.box;

import java.util.Map;

import org.apache.maven.settings.Server;
import org.eclipse.aether.repository.Authentication;
import org.eclipse.aether.repository.Proxy;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.util.repository.AuthenticationBuilder;

public class MavenRepositories {

    public static RemoteRepository repository(io.mitenix.consul.model.Process.Artifact.Artifactory artifactory, Map<String, Server> servers) {
        RemoteRepository.Builder builder = new RemoteRepository.Builder(artifactory.mavenId(), "default", artifactory.url())
                .setAuthentication(authentication(artifactory.mavenId(), servers));
        // A snapshot repository enables only snapshots and a release repository enables only
        // releases; both check for updates always and warn on checksum failures.
        if (artifactory.snapshot())
            builder
                    .setSnapshotPolicy(new RepositoryPolicy(true, "always", "warn"))
                    .setReleasePolicy(new RepositoryPolicy(false, "always", "warn"));
        else
            builder
                    .setSnapshotPolicy(new RepositoryPolicy(false, "always", "warn"))
                    .setReleasePolicy(new RepositoryPolicy(true, "always", "warn"));
        return addProxies(builder, artifactory.url()).build();
    }

    public static Authentication authentication(String mavenId, Map<String, Server> servers) {
        // Searches the server IDs one by one for an exact match; when none matches, the result is
        // null and no credentials are attached.
        return servers.keySet().stream().filter(id -> id.equals(mavenId)).findFirst().map(id ->
                new AuthenticationBuilder()
                        .addUsername(servers.get(id).getUsername())
                        .addPassword(servers.get(id).getPassword())
                        .build()
        ).orElse(null);
    }

    public static RemoteRepository.Builder addProxies(RemoteRepository.Builder builder, String url) {
        // Only http.proxyHost is checked; http.proxyPort must then hold a number, or parseInt
        // throws NumberFormatException, and the proxy is built without authentication.
        if (System.getProperty("http.proxyHost") != null)
            builder.setProxy(new Proxy("http", System.getProperty("http.proxyHost"), Integer.parseInt(System.getProperty("http.proxyPort")), null));
        return builder;
    }
}
