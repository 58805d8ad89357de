/*
 * Listener that extends a running watcher to subdirectories as they appear, ignoring deletes and
 * modifies.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

public class WatchOnCreateFileWatchEventListener implements FileWatchEventListener {

    private FileWatcher fileWatcher;

    public WatchOnCreateFileWatchEventListener(FileWatcher fileWatcher) {
        this.fileWatcher = fileWatcher;
    }

    @Override
    public void onDeleteEvent(WatchKey watchKey, WatchEvent event) {

    }

    @Override
    public void onModifyEvent(WatchKey watchKey, WatchEvent event) {

    }

    @Override
    public void onCreateEvent(WatchKey watchKey, WatchEvent event) {
        Path dir = (Path) watchKey.watchable();
        WatchEvent<Path> cast = cast(event);
        // The event's context is the entry name relative to the key's directory, so resolving it
        // gives the full path; plain files stop here.
        Path resolvedPath = dir.resolve(cast.context());
        if (!resolvedPath.toFile().isDirectory()) {
            return ;
        }
        // Registration failures are printed and swallowed, so the watch loop keeps running.
        try {
            fileWatcher.register(resolvedPath, SensitivityWatchEventModifier.HIGH);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Unchecked cast; create events from a Path-based watch carry Path contexts.
     */
    @SuppressWarnings("unchecked")
    private static <T> WatchEvent<T> cast(WatchEvent<?> event) {
        return (WatchEvent<T>) event;
    }
}
