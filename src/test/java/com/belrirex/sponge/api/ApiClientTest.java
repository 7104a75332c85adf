/*
 * Tests BelriRexAPI against a local JDK HttpServer that answers every request with the status and
 * body set by the test, counting requests in hits. The api-url system property is pointed at that
 * server before the client is built. Each test gets a fresh instance with its own server, stopped
 * afterwards. The first test times a failing lookup to check the retry count and the backoff cap;
 * the second checks which statuses and bodies give which APIException type.
 */
package com.belrirex.sponge.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client's rules: retry count and backoff cap, one count per lookup, and the error types. */
class ApiClientTest {

    private final AtomicInteger hits = new AtomicInteger();
    /**
     * volatile because the handler reads it on the server's threads while the test thread sets it.
     */
    private volatile int status;
    private volatile String body = "";
    private HttpServer server;

    /** A local API answering every request with {@link #status} and {@link #body}, counting them. */
    private BelriRexAPI client(final int attempts, final int initialDelay, final int maxDelay, final double multiplier,
                               final Runnable lookupCounter) throws Exception {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells the JDK server there is no body; 0 would instead mean a chunked
            // body of unknown length.
            ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
        });
        server.start();
        System.setProperty("belrirex.api-url", "http://127.0.0.1:" + server.getAddress().getPort());
        return new BelriRexAPI("key", 1000, 2000, attempts, initialDelay, maxDelay, multiplier, lookupCounter);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private static APIException failure(final BelriRexAPI api) {
        final ExecutionException e = assertThrows(ExecutionException.class, () -> api.checkIP("8.8.8.8").get());
        // checkIP's future fails with ExecutionException; its cause is cast, so any cause other
        // than APIException fails the test with a ClassCastException.
        return (APIException) e.getCause();
    }

    @Test
    void retriesStopAtTheConfiguredCountWithTheDelayCapped() throws Exception {
        final AtomicInteger lookups = new AtomicInteger();
        final BelriRexAPI api = client(4, 100, 150, 10, lookups::incrementAndGet);
        status = 503;
        final long start = System.currentTimeMillis();
        assertEquals(APIException.SERVER_ERROR, failure(api).getErrorType());
        final long elapsed = System.currentTimeMillis() - start;
        assertEquals(4, hits.get());
        // Four requests but one lookup: the counter runs once per checkIP call, not once per
        // attempt.
        assertEquals(1, lookups.get());
        // Waits 100, 150, 150 ms; without the cap they would be 100, 1000, 10000 ms.
        assertTrue(elapsed >= 400 && elapsed < 1000, "took " + elapsed + " ms");
    }

    @Test
    void statusesAndBodiesMapToErrorTypesAndAuthFailuresAreNotRetried() throws Exception {
        // Two attempts with 1 ms delays keep the retried cases fast.
        final BelriRexAPI api = client(2, 1, 1, 1, () -> { });
        status = 401;
        assertEquals(APIException.AUTH_FAILURE, failure(api).getErrorType());
        // A 401 made a single request, so auth failures are not retried.
        assertEquals(1, hits.get());
        status = 429;
        assertEquals(APIException.RATE_LIMITED, failure(api).getErrorType());
        // A 429 raised hits from 1 to 3, so rate limits are retried up to the two attempts.
        assertEquals(3, hits.get());
        status = 200;
        body = "<html>not json</html>";
        assertEquals(APIException.PARSE_ERROR, failure(api).getErrorType());
        // Valid JSON without the expected fields still gives PARSE_ERROR, not only text that is
        // not JSON.
        body = "{\"ip\": {}}";
        assertEquals(APIException.PARSE_ERROR, failure(api).getErrorType());
    }
}
