/*
 * Redirects System.out, while an instance is open, to a stream that passes every byte on to the
 * previous stream and also copies it into a buffer. A test can then wait for text printed by code
 * running in the same process. Writers notify on the buffer's monitor, and await waits on that
 * monitor until all parts appear or 20 s pass. close puts back the stream that was current when
 * this instance was made, so nested instances must be closed in reverse order.
 */
package com.belrirex.sponge;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** While open, keeps what the in-process stand-in services print to System.out (e.g. the Discord receiver's lines). */
public final class Printed implements AutoCloseable {

    private final PrintStream original = System.out;
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();

    public Printed() {
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(final int b) {
                // Single bytes go through the array overload so the copy and the notify happen in
                // one place.
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(final byte[] b, final int off, final int len) {
                original.write(b, off, len);
                // The lock is the buffer itself, the same monitor await waits on, so notifyAll
                // wakes it after each write.
                synchronized (captured) {
                    captured.write(b, off, len);
                    captured.notifyAll();
                }
            }
        }, true, StandardCharsets.UTF_8));
    }

    /** Waits up to 20 s until the printed text holds every part; returns the text. */
    public String await(final String... parts) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 20_000;
        synchronized (captured) {
            while (true) {
                // The whole buffer is decoded on each pass, so a part split across several writes
                // still matches.
                final String text = captured.toString(StandardCharsets.UTF_8);
                if (Arrays.stream(parts).allMatch(text::contains)) {
                    return text;
                }
                final long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    // fail throws; the return only gives the method its String result type.
                    return fail("Not printed within 20 s: " + Arrays.toString(parts) + "\n" + text);
                }
                // wait releases the lock so writers can append; each wakeup re-checks the text and
                // the time left.
                captured.wait(left);
            }
        }
    }

    @Override
    public void close() {
        System.setOut(original);
    }
}
