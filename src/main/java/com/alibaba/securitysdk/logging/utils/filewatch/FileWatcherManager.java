/*
 * Process-wide registry, held in a single enum instance, that builds non-recursive or recursive
 * watchers keyed by root path, attaches the given listeners and records both. Watchers are
 * returned unstarted, so callers must call start() themselves; the query methods read the two
 * maps.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public enum FileWatcherManager {
    INSTANCE;

    private Map<Path, List<FileWatchEventListener>> fileWatchEventListenerMap = new ConcurrentHashMap<Path, List<FileWatchEventListener>>();
    private Map<Path, FileWatcher> fileWatcherMap = new ConcurrentHashMap<Path, FileWatcher>();

    /**
     * Roots are compared with Path.equals, so the same directory given once as a relative path and
     * once as an absolute path counts as two roots.
     */
    public FileWatcher createFileWatcher(Path root, FileWatchEventListener... listeners) throws IOException, FileWatchExistsException {
        if (fileWatcherMap.containsKey(root)) {
            throw new FileWatchExistsException(root);
        }
        FileWatcher fileWatcher = new FileWatcher(root);
        return addFileWatcher(fileWatcher, root, listeners);
    }

    public FileWatcher createFileWatcher(Path root, boolean recursive, FileWatchEventListener... listeners) throws IOException, FileWatchExistsException {
        if (fileWatcherMap.containsKey(root)) {
            throw new FileWatchExistsException(root);
        }
        FileWatcher fileWatcher = new FileWatcher(root, recursive);
        return addFileWatcher(fileWatcher, root, listeners);
    }

    /**
     * The listener varargs array becomes one fixed-size list, which is handed to the watcher and
     * also stored as the record for this root.
     */
    private FileWatcher addFileWatcher(FileWatcher fileWatcher, Path root, FileWatchEventListener... listeners) {
        List<FileWatchEventListener> fileWatchEventListeners = Arrays.asList(listeners);
        fileWatcher.registerListeners(fileWatchEventListeners);
        fileWatchEventListenerMap.put(root, fileWatchEventListeners);
        fileWatcherMap.put(root, fileWatcher);
        return fileWatcher;
    }

    /**
     * Returns null when no watcher was created for this root.
     */
    public FileWatcher getFileWatcher(Path root) {
        if (fileWatcherMap.containsKey(root)) {
            return fileWatcherMap.get(root);
        }
        return null;
    }

    /**
     * A live key view of the listener map, so it reflects later creations.
     */
    public Set<Path> getWatchingPaths() {
        return fileWatchEventListenerMap.keySet();
    }

    public Collection<FileWatcher> getFileWathchers() {
        return fileWatcherMap.values();
    }

    /**
     * Builds a new list on each call, holding the watchers whose start() has completed.
     */
    public List<FileWatcher> listRunningFileWathchers() {
        List<FileWatcher> runningFileWatchers = new ArrayList<FileWatcher>();
        for (FileWatcher fileWatcher : getFileWathchers()) {
            if (fileWatcher.isStarted()) {
                runningFileWatchers.add(fileWatcher);
            }
        }
        return runningFileWatchers;
    }

    public boolean isWatcherAlive(FileWatcher fileWatcher) {
        return fileWatcher.isStarted();
    }
}
