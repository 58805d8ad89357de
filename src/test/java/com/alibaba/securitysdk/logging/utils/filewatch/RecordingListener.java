/*
 * Turns each of the three callbacks into a "name KIND path" line on a queue that several listeners
 * may share. Its static helpers read the lines back with a ten-second bound: awaitEvent skips
 * lines until the wanted one arrives, and nextEvent takes whatever comes next.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNotNull;

/**
 * Test listener that queues "name KIND path" for each event, the path being the key's directory
 * resolved with the event's context.
 */
class RecordingListener implements FileWatchEventListener {

    /**
     * Bound in seconds for both helpers.
     */
    static final long TIMEOUT_SECONDS = 10;

    private final String name;

    /**
     * May be shared by several listeners; the name prefix tells their lines apart.
     */
    private final BlockingQueue<String> events;

    RecordingListener(String name, BlockingQueue<String> events) {
        this.name = name;
        this.events = events;
    }

    @Override
    public void onDeleteEvent(WatchKey watchKey, WatchEvent event) {
        record("DELETE", watchKey, event);
    }

    @Override
    public void onModifyEvent(WatchKey watchKey, WatchEvent event) {
        record("MODIFY", watchKey, event);
    }

    @Override
    public void onCreateEvent(WatchKey watchKey, WatchEvent event) {
        record("CREATE", watchKey, event);
    }

    private void record(String kind, WatchKey watchKey, WatchEvent event) {
        // For name "tree", a key for /tmp/x/sub and context b.txt, the line is "tree CREATE
        // /tmp/x/sub/b.txt".
        events.add(name + " " + kind + " " + ((Path) watchKey.watchable()).resolve((Path) event.context()));
    }

    /**
     * Takes events until the expected one comes, skipping others; fails when none comes in time.
     */
    static void awaitEvent(BlockingQueue<String> events, String expected) throws InterruptedException {
        // One deadline covers the whole wait, so skipped lines do not extend it past ten seconds;
        // once it passes, poll gets a non-positive timeout and returns at once.
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(TIMEOUT_SECONDS);
        String event;
        do {
            event = events.poll(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            // poll returns null only when the deadline passed with the queue empty.
            assertNotNull("no event " + expected, event);
        } while (!event.equals(expected));
    }

    static String nextEvent(BlockingQueue<String> events) throws InterruptedException {
        // Returns null on timeout instead of failing; the caller's assertEquals then reports the
        // mismatch.
        return events.poll(TIMEOUT_SECONDS, TimeUnit.SECONDS);
    }
}
