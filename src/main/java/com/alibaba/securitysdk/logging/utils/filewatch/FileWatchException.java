/*
 * Unchecked exception for watcher failures: wraps a checked cause or carries a plain message.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

public class FileWatchException extends RuntimeException {
    public FileWatchException(Throwable cause) {
        super(cause);
    }

    public FileWatchException(String message) {
        super(message);
    }
}
