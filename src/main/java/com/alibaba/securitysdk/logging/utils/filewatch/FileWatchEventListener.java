/*
 * Callbacks for directory watch events; each receives the watch key of the affected directory plus
 * the delete, modify or create event.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.util.EventListener;

public interface FileWatchEventListener extends EventListener {
    void onDeleteEvent(WatchKey watchKey, WatchEvent event);

    void onModifyEvent(WatchKey watchKey, WatchEvent event);

    void onCreateEvent(WatchKey watchKey, WatchEvent event);
}
