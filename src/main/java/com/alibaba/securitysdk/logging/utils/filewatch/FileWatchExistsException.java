package com.alibaba.securitysdk.logging.utils.filewatch;

import java.nio.file.Path;

/**
 * Indicates that an filewatch is already registered for the given {@code Path}.
 *
 */
public class FileWatchExistsException extends Exception {
    /**
     * Thrown by FileWatcherManager when a watcher is already stored for the same root.
     */
    public FileWatchExistsException(Path root) {
        super("The FileWatcher of [" + root + "] is already registered.");
    }
}
