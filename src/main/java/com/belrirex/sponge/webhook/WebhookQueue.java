package com.belrirex.sponge.webhook;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.apache.logging.log4j.Logger;

/**
 * Thread-safe queue for managing pending webhook payloads.
 * Implements the producer-consumer pattern for async webhook processing.
 */
public class WebhookQueue {

    private final BlockingQueue<WebhookPayload> queue;
    private final int maxQueueSize;
    private final AtomicBoolean running;
    private final AtomicBoolean shuttingDown;
    private final Logger logger;
    private final boolean logFailures;
    private Thread consumerThread;
    private Consumer<WebhookPayload> payloadProcessor;

    /**
     * Create a new webhook queue.
     *
     * @param maxQueueSize Maximum number of payloads to hold (clamped to 10..1000)
     * @param logger Logger for queue status and errors
     * @param logFailures Whether to log failures and warnings
     */
    public WebhookQueue(int maxQueueSize, Logger logger, boolean logFailures) {
        // The capacity is clamped into 10..1000, for example 5 becomes 10 and 5000 becomes 1000;
        // the bounded LinkedBlockingQueue then enforces that limit.
        this.maxQueueSize = Math.max(10, Math.min(maxQueueSize, 1000));
        this.queue = new LinkedBlockingQueue<>(this.maxQueueSize);
        this.running = new AtomicBoolean(false);
        this.shuttingDown = new AtomicBoolean(false);
        this.logger = logger;
        this.logFailures = logFailures;
    }

    /**
     * Start the queue consumer thread.
     *
     * @param processor Consumer that processes each payload
     */
    public void start(Consumer<WebhookPayload> processor) {
        // A second start call while the queue is running is ignored, so the first processor and
        // consumer thread are kept.
        if (running.get()) {
            return;
        }

        this.payloadProcessor = processor;
        running.set(true);
        shuttingDown.set(false);

        // Start consumer thread
        consumerThread = new Thread(this::processQueue, "BelriRex-WebhookQueue");
        // A daemon thread does not stop the JVM from exiting, so payloads still queued at exit can
        // be lost unless shutdown is called first.
        consumerThread.setDaemon(true);
        consumerThread.start();
    }

    /**
     * Add a payload to the queue.
     * Non-blocking - if the queue is full, the oldest payload is dropped.
     *
     * @param payload Payload to queue
     * @return true if successfully queued
     */
    public boolean enqueue(WebhookPayload payload) {
        if (!running.get() || shuttingDown.get()) {
            if (logFailures) {
                logger.warn("[WebhookQueue] Queue is not running, dropping payload: {}", payload.getEventType());
            }
            return false;
        }

        // offer never blocks, so a caller on a game or event thread is not held up when the queue
        // is full.
        boolean added = queue.offer(payload);
        if (!added) {
            if (logFailures) {
                logger.warn("[WebhookQueue] Webhook queue full ({}), dropping oldest payload", maxQueueSize);
            }
            // Drop oldest until the new one fits, as other producers may take the freed slot
            do {
                queue.poll();
            } while (!queue.offer(payload));
        }
        return true;
    }

    /**
     * Add a payload to the queue for retry.
     * Unlike enqueue, this does not drop older payloads when the queue is full.
     *
     * @param payload Payload to retry
     * @return true if successfully queued
     */
    public boolean enqueueRetry(WebhookPayload payload) {
        if (!running.get() || shuttingDown.get()) {
            return false;
        }
        // Retries never displace waiting payloads; when the queue is full, the retried payload is
        // the one that gets dropped.
        return queue.offer(payload);
    }

    /**
     * Gracefully shutdown the queue, processing remaining items.
     *
     * @param timeoutMs Maximum time to wait for queue to drain
     */
    public void shutdown(long timeoutMs) {
        if (!running.get()) {
            return;
        }

        // Setting shuttingDown first makes enqueue and enqueueRetry refuse new payloads, so the
        // drain loop below only has to empty what is already queued.
        shuttingDown.set(true);

        // Wait for queue to drain
        long deadline = System.currentTimeMillis() + timeoutMs;
        // The wait checks every 100 ms until the queue is empty or the deadline passes. An empty
        // queue does not mean the payload taken last has finished sending.
        while (!queue.isEmpty() && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Stop consumer
        running.set(false);
        if (consumerThread != null) {
            // The interrupt wakes the consumer from its 500 ms poll; the consumer sees running is
            // false and exits.
            consumerThread.interrupt();
            try {
                consumerThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        int remaining = queue.size();
        if (remaining > 0 && logFailures) {
            logger.warn("[WebhookQueue] Webhook queue shutdown with {} payloads remaining", remaining);
        }

        // Anything still queued after the join is discarded, not sent.
        queue.clear();
    }

    /**
     * Force shutdown without waiting for queue to drain.
     */
    public void shutdownNow() {
        running.set(false);
        shuttingDown.set(true);
        // Unlike shutdown, this neither waits for the consumer thread to end nor joins it.
        if (consumerThread != null) {
            consumerThread.interrupt();
        }
        int dropped = queue.size();
        queue.clear();
        if (dropped > 0 && logFailures) {
            logger.warn("[WebhookQueue] Webhook queue force shutdown, dropped {} payloads", dropped);
        }
    }

    private void processQueue() {
        while (running.get()) {
            try {
                // The timed poll lets the loop check the running flag at least every 500 ms even
                // when nothing is queued.
                WebhookPayload payload = queue.poll(500, TimeUnit.MILLISECONDS);
                if (payload != null && payloadProcessor != null) {
                    try {
                        payloadProcessor.accept(payload);
                    } catch (Exception e) {
                        if (logFailures) {
                            logger.warn("[WebhookQueue] Error processing webhook payload: {}", e.getMessage());
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt that arrives while the queue is still running is ignored; the loop
                // exits only once running is false.
                if (running.get()) {
                    // Still running, keep processing
                    continue;
                }
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Get the current number of payloads in the queue.
     *
     * @return Queue size
     */
    public int getQueueSize() {
        return queue.size();
    }

    /**
     * Get the maximum queue capacity.
     *
     * @return Maximum queue size
     */
    public int getMaxQueueSize() {
        return maxQueueSize;
    }

    /**
     * Check if the queue consumer is running.
     *
     * @return true if running
     */
    public boolean isRunning() {
        return running.get();
    }

    /**
     * Check if the queue is shutting down.
     *
     * @return true if shutting down
     */
    public boolean isShuttingDown() {
        return shuttingDown.get();
    }

    /**
     * Check if the queue is empty.
     *
     * @return true if empty
     */
    public boolean isEmpty() {
        return queue.isEmpty();
    }

    /**
     * Check if the queue is full.
     *
     * @return true if at capacity
     */
    public boolean isFull() {
        // size and maxQueueSize are read at different moments from other threads, so this, and the
        // remaining capacity below, is only a snapshot.
        return queue.size() >= maxQueueSize;
    }

    /**
     * Get the remaining capacity in the queue.
     *
     * @return Number of additional items that can be queued
     */
    public int getRemainingCapacity() {
        return maxQueueSize - queue.size();
    }
}
