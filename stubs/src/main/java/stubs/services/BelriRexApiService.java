/* Stand-in web service (not the real one). PLACEHOLDER: filled in by its own change. */
package stubs.services;

import java.nio.file.Path;

import com.sun.net.httpserver.HttpServer;

public final class BelriRexApiService {

    private BelriRexApiService() {
    }

    public static void register(final HttpServer server, final Path dataDir) {
    }
}
