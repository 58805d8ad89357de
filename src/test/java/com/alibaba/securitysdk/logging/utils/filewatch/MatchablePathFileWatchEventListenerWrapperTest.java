/*
 * Checks that the wrapper passes an event to its inner listener only when its path matcher accepts
 * the directory the event came from. A hand-written matcher and the
 * pathEqualsFileWatchEventListener factory are both tested, on one recursive watcher. Files made
 * in root and in sub must each reach just the queue for their directory.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import static com.alibaba.securitysdk.logging.utils.filewatch.RecordingListener.nextEvent;
import static org.junit.Assert.assertEquals;

public class MatchablePathFileWatchEventListenerWrapperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void passesOnlyEventsOfMatchingDirectories() throws Exception {
        final Path root = folder.getRoot().toPath();
        Path sub = Files.createDirectory(root.resolve("sub"));
        BlockingQueue<String> rootEvents = new LinkedBlockingQueue<String>();
        BlockingQueue<String> subEvents = new LinkedBlockingQueue<String>();
        FileWatcher watcher = new FileWatcher(root, true);
        // The matcher accepts only the root itself, so events whose key directory is root/sub must
        // be filtered out.
        watcher.registerListener(new MatchablePathFileWatchEventListenerWrapper(new PathMatcher() {
            @Override
            public boolean matches(Path path) {
                return path.equals(root);
            }
        }, new RecordingListener("root", rootEvents)));
        // The factory builds a wrapper whose match is equality with the given path, here the
        // subdirectory.
        watcher.registerListener(MatchablePathFileWatchEventListenerWrapper.pathEqualsFileWatchEventListener(
                sub, new RecordingListener("sub", subEvents)));
        watcher.start();
        try {
            // All three files are created before anything is read, so a.txt and c.txt must be the
            // first two root lines with nothing between.
            Path first = Files.createFile(root.resolve("a.txt"));
            Path inSub = Files.createFile(sub.resolve("b.txt"));
            Path last = Files.createFile(root.resolve("c.txt"));
            // nextEvent is used rather than awaitEvent, so a stray line from the other directory
            // would fail the comparison instead of being skipped.
            assertEquals("root CREATE " + first, nextEvent(rootEvents));
            assertEquals("root CREATE " + last, nextEvent(rootEvents));
            assertEquals("sub CREATE " + inSub, nextEvent(subEvents));
        } finally {
            watcher.stop();
        }
    }
}
