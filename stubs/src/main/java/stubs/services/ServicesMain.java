/* Stand-in web services (not the real ones): the BelriRex API and dashboard, the Modrinth API and
 * Discord webhooks, served on localhost for the plugin to talk to. */
package stubs.services;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Starts every stand-in service on one localhost port.
 * Usage: {@code ServicesMain <port> [data folder]}; the data folder (default {@code services})
 * holds each service's own files.
 */
public final class ServicesMain {

    private final HttpServer server;

    private ServicesMain(final HttpServer server) {
        this.server = server;
    }

    /** Starts the services; port 0 takes a free one. */
    public static ServicesMain start(final int port, final Path dataDir) throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        BelriRexApiService.register(server, dataDir);
        ModrinthService.register(server, dataDir);
        DiscordWebhookService.register(server, dataDir);
        server.start();
        return new ServicesMain(server);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The base URL, e.g. {@code http://127.0.0.1:8099}. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
    }

    /** Answers a request with a JSON body. */
    static void send(final HttpExchange exchange, final int status, final String json) throws IOException {
        final byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(final String[] args) throws IOException {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        final Path dataDir = Path.of(args.length > 1 ? args[1] : "services");
        final ServicesMain services = start(port, dataDir);
        System.out.println("Stand-in services listening on " + services.baseUrl());
    }
}
