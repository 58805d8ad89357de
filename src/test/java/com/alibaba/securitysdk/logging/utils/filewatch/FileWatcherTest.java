/*
 * Drives FileWatcher directly. It covers the order in which listeners are called and recursive
 * watching, including after a subdirectory is removed. It also covers registering directories made
 * after start, the loop ending once the last watched directory is gone, and what start and stop do
 * when repeated or misordered. Finally, it checks that a missing root or a regular file is
 * refused. Every listener writes to one queue, so after awaitEvent finds the first listener's
 * line, nextEvent can demand the very next line and thereby check the order.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.alibaba.securitysdk.logging.utils.filewatch.RecordingListener.awaitEvent;
import static com.alibaba.securitysdk.logging.utils.filewatch.RecordingListener.nextEvent;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class FileWatcherTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test, so each test gets its own queue; within a test,
     * all listeners share it.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<String>();

    @Test
    public void reportsEachEventToEveryListenerInRegistrationOrder() throws Exception {
        Path root = folder.getRoot().toPath();
        FileWatcher watcher = new FileWatcher(root);
        watcher.registerListener(new RecordingListener("first", events));
        // These two come after "first". The anonymous adapter overrides only delete and records
        // the raw context, a bare file name, which is why it yields "third DELETE a.txt".
        watcher.registerListeners(Arrays.<FileWatchEventListener>asList(new RecordingListener("second", events),
                new FileWatchEventListenerAdapter() {
                    @Override
                    public void onDeleteEvent(WatchKey watchKey, WatchEvent event) {
                        events.add("third DELETE " + event.context());
                    }
                }));
        watcher.start();
        try {
            Path file = Files.createFile(root.resolve("a.txt"));
            awaitEvent(events, "first CREATE " + file);
            // Taking the next line rather than awaiting it checks that the second listener is
            // called right after the first for the same event, with nothing between.
            assertEquals("second CREATE " + file, nextEvent(events));
            // Appending one byte changes the file's content, which is expected to arrive as
            // MODIFY.
            Files.write(file, "x".getBytes("UTF-8"), StandardOpenOption.APPEND);
            awaitEvent(events, "first MODIFY " + file);
            assertEquals("second MODIFY " + file, nextEvent(events));
            Files.delete(file);
            awaitEvent(events, "first DELETE " + file);
            assertEquals("second DELETE " + file, nextEvent(events));
            // The third listener is expected only here, after the other two, because only delete
            // is overridden.
            assertEquals("third DELETE a.txt", nextEvent(events));
        } finally {
            watcher.stop();
        }
    }

    @Test
    public void recursiveWatcherReportsEntriesInSubdirectories() throws Exception {
        Path root = folder.getRoot().toPath();
        // Two levels deep and made before the watcher exists, so the recursive registration must
        // reach nested directories.
        Path sub = Files.createDirectories(root.resolve("sub/deeper"));
        FileWatcher watcher = new FileWatcher(root, true);
        watcher.registerListener(new RecordingListener("tree", events));
        watcher.start();
        try {
            Path file = Files.createFile(sub.resolve("b.txt"));
            awaitEvent(events, "tree CREATE " + file);
        } finally {
            watcher.stop();
        }
    }

    @Test
    public void recursiveWatcherKeepsWatchingAfterASubdirectoryIsDeleted() throws Exception {
        Path root = folder.getRoot().toPath();
        Path sub = Files.createDirectory(root.resolve("sub"));
        FileWatcher watcher = new FileWatcher(root, true);
        watcher.registerListener(new RecordingListener("tree", events));
        watcher.start();
        try {
            // Removing a watched subdirectory must not stop delivery for the root, as the later
            // create checks.
            Files.delete(sub);
            awaitEvent(events, "tree DELETE " + sub);
            Path file = Files.createFile(root.resolve("after.txt"));
            awaitEvent(events, "tree CREATE " + file);
        } finally {
            watcher.stop();
        }
    }

    /**
     * The timeout fails the test if processWatching blocks instead of returning.
     */
    @Test(timeout = 10000)
    public void loopEndsWhenTheLastWatchedDirectoryIsDeleted() throws Exception {
        Path root = folder.newFolder().toPath();
        FileWatcher watcher = new FileWatcher(root);
        watcher.register(root);
        Files.delete(root);
        // Runs the loop on the test thread without start; it should return once its only
        // registered directory has been deleted.
        watcher.processWatching();
    }

    @Test
    public void watchWhenCreateRegistersDirectoriesMadeAfterStart() throws Exception {
        Path root = folder.getRoot().toPath();
        // The watcher is not recursive, but the third argument asks for directories created later
        // to be registered, so c.txt inside "made" must be reported.
        FileWatcher watcher = new FileWatcher(root, false, true);
        watcher.registerListener(new RecordingListener("new", events));
        watcher.start();
        try {
            Path dir = Files.createDirectory(root.resolve("made"));
            awaitEvent(events, "new CREATE " + dir);
            Path file = Files.createFile(dir.resolve("c.txt"));
            awaitEvent(events, "new CREATE " + file);
        } finally {
            watcher.stop();
        }
    }

    @Test
    public void secondStartReportsOnceAndStopEndsTheWatch() throws Exception {
        Path root = folder.getRoot().toPath();
        FileWatcher watcher = new FileWatcher(root);
        watcher.registerListener(new RecordingListener("once", events));
        watcher.start();
        // A second start must not begin a second loop; a duplicate CREATE line would still sit in
        // the queue and fail the assertNull below.
        watcher.start();
        Path file = Files.createFile(root.resolve("d.txt"));
        awaitEvent(events, "once CREATE " + file);
        watcher.stop();
        Files.createFile(root.resolve("e.txt"));
        // Waits one second; any line, whether a duplicate or one for e.txt after stop, fails the
        // test.
        assertNull(events.poll(1, TimeUnit.SECONDS));
    }

    @Test(expected = FileWatchException.class)
    public void stopBeforeStartThrows() throws Exception {
        // stop without a prior start is expected to throw FileWatchException.
        new FileWatcher(folder.getRoot().toPath()).stop();
    }

    @Test
    public void refusesAMissingRootOrAFile() throws Exception {
        Path missing = folder.getRoot().toPath().resolve("missing");
        Path file = folder.newFile("f.txt").toPath();
        // Both cases must throw a RuntimeException whose message names the rejected path.
        for (Path root : Arrays.asList(missing, file)) {
            try {
                new FileWatcher(root);
                fail("accepted " + root);
            } catch (RuntimeException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(root.toString()));
            }
        }
    }
}
