/*
 * Checks the singleton manager. Watchers it creates must be listed by path and in its collections,
 * and reported as alive and running only after start. A flat and a recursive watcher must both
 * deliver events, and a second watcher for a root already taken must be refused with
 * FileWatchExistsException. Every test gets fresh temporary folders, so roots never clash on the
 * shared instance.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.alibaba.securitysdk.logging.utils.filewatch.RecordingListener.awaitEvent;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class FileWatcherManagerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The instance is shared by every test, so the collection checks use containsAll instead of
     * equality; watchers from other tests may still be listed.
     */
    private final FileWatcherManager manager = FileWatcherManager.INSTANCE;

    @Test
    public void createdWatchersAreListedAndHandEventsOnceStarted() throws Exception {
        Path root = folder.newFolder().toPath();
        Path tree = folder.newFolder().toPath();
        // The subdirectory exists before the tree watcher is created, so the recursive watch
        // covers it from the start.
        Path sub = Files.createDirectory(tree.resolve("sub"));
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        FileWatcher watcher = manager.createFileWatcher(root, new RecordingListener("flat", events));
        FileWatcher treeWatcher = manager.createFileWatcher(tree, true, new RecordingListener("tree", events));

        assertSame(watcher, manager.getFileWatcher(root));
        assertTrue(manager.getWatchingPaths().containsAll(Arrays.asList(root, tree)));
        assertTrue(manager.getFileWathchers().containsAll(Arrays.asList(watcher, treeWatcher)));
        // Before start, a created watcher must be neither alive nor in the running list.
        assertFalse(manager.isWatcherAlive(watcher));
        assertFalse(manager.listRunningFileWathchers().contains(watcher));

        watcher.start();
        treeWatcher.start();
        try {
            assertTrue(manager.isWatcherAlive(watcher));
            assertTrue(manager.listRunningFileWathchers().containsAll(Arrays.asList(watcher, treeWatcher)));
            Path file = Files.createFile(root.resolve("a.txt"));
            // awaitEvent skips unrelated lines, such as ones the other watcher puts on the same
            // queue.
            awaitEvent(events, "flat CREATE " + file);
            Path nested = Files.createFile(sub.resolve("b.txt"));
            awaitEvent(events, "tree CREATE " + nested);
        } finally {
            // Both are stopped even when an assertion fails, so no watch outlives the test.
            watcher.stop();
            treeWatcher.stop();
        }
    }

    @Test(expected = FileWatchExistsException.class)
    public void refusesASecondWatcherForTheSameRoot() throws Exception {
        Path root = folder.newFolder().toPath();
        manager.createFileWatcher(root);
        // A different recursive flag does not help; the root alone decides the clash.
        manager.createFileWatcher(root, true);
    }
}
