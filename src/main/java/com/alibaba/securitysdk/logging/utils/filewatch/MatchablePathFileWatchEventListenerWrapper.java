/*
 * Decorator that forwards a callback to the wrapped listener only when the event key's watched
 * directory satisfies the path matcher. The match uses the key's directory, not the created or
 * changed entry: with pathEqualsFileWatchEventListener(/logs, l) on a recursive watcher, an event
 * in /logs/a arrives on the /logs/a key and is not forwarded.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import java.nio.file.Path;
import java.nio.file.PathMatcher;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

public class MatchablePathFileWatchEventListenerWrapper implements FileWatchEventListener {

    private final PathMatcher pathMatcher;

    private final FileWatchEventListener delegate;

    public MatchablePathFileWatchEventListenerWrapper(PathMatcher pathMatcher, FileWatchEventListener listener) {
        this.pathMatcher = pathMatcher;
        this.delegate = listener;
    }

    @Override
    public void onDeleteEvent(WatchKey watchKey, WatchEvent event) {
        if (matches(watchKey)) {
            delegate.onDeleteEvent(watchKey, event);
        }
    }

    @Override
    public void onModifyEvent(WatchKey watchKey, WatchEvent event) {
        if (matches(watchKey)) {
            delegate.onModifyEvent(watchKey, event);
        }
    }

    @Override
    public void onCreateEvent(WatchKey watchKey, WatchEvent event) {
        if (matches(watchKey)) {
            delegate.onCreateEvent(watchKey, event);
        }
    }

    /**
     * A key whose watchable is not a Path never matches.
     */
    private boolean matches(WatchKey watchKey) {
        return Path.class.isInstance(watchKey.watchable()) && pathMatcher.matches((Path) watchKey.watchable());
    }

    /**
     * Uses an exact Path.equals comparison, with no normalization.
     */
    public static MatchablePathFileWatchEventListenerWrapper pathEqualsFileWatchEventListener(final Path path, final FileWatchEventListener listener) {
        return new MatchablePathFileWatchEventListenerWrapper(new PathMatcher() {
            @Override
            public boolean matches(Path thePath) {
                return thePath.equals(path);
            }
        }, listener);
    }
}
