/*
 * Stand-in for the outside world the app reaches: starts the API stand-in and the DNS stand-in
 * together on loopback, points dnsjava's default resolver at the DNS one (never at this machine's
 * resolvers) and the AppUpdater stand-in at the API's store page. Used by the start command and
 * the tests.
 */
package stubs;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Name;
import org.xbill.DNS.SimpleResolver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

public class AppServers {
    private final ApiServer api;
    private final DnsServer dns;

    private AppServers(ApiServer api, DnsServer dns) {
        this.api = api;
        this.dns = dns;
    }

    /** Serves {@code dataDir} (a copy of stubs/data), with the configuration TXT records under {@code dnsName}. */
    public static AppServers start(File dataDir, String dnsName) throws IOException {
        ApiServer api = ApiServer.start(dataDir);
        DnsServer dns;
        try {
            dns = DnsServer.start(dataDir, dnsName, api.baseUrl());
        } catch (IOException e) {
            api.stop();
            throw e;
        }
        SimpleResolver resolver = new SimpleResolver("127.0.0.1");
        resolver.setPort(dns.port());
        Lookup.setDefaultResolver(resolver);
        // No search domains from this machine's configuration, and nothing cached from an earlier start
        Lookup.setDefaultSearchPath(new Name[0]);
        Lookup.getDefaultCache(DClass.IN).clearCache();
        System.setProperty("appupdater.storeUrl", api.baseUrl());
        return new AppServers(api, dns);
    }

    public ApiServer api() {
        return api;
    }

    public DnsServer dns() {
        return dns;
    }

    public void stop() {
        dns.stop();
        api.stop();
    }

    /** A temporary copy of stubs/data, which a run may edit. */
    public static File copyOfData() throws IOException {
        Path from = new File("stubs/data").toPath();
        Path to = Files.createTempDirectory("landaza-data");
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(target);
                else Files.copy(p, target);
            }
        }
        return to.toFile();
    }
}
