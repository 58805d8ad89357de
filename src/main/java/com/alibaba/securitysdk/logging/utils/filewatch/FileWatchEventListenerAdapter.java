/*
 * Empty implementation of every listener callback, so a subclass can override only the event kinds
 * it needs and ignore the rest.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

public class FileWatchEventListenerAdapter implements FileWatchEventListener {
    @Override
    public void onDeleteEvent(WatchKey watchKey, WatchEvent event) {

    }

    @Override
    public void onModifyEvent(WatchKey watchKey, WatchEvent event) {

    }

    @Override
    public void onCreateEvent(WatchKey watchKey, WatchEvent event) {

    }
}
