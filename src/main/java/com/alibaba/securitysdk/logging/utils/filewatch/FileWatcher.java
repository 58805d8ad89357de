/*
 * Watches a directory, or optionally its whole subtree, with the platform WatchService and passes
 * each create, modify or delete event to the registered listeners. The constructor validates the
 * root and builds the service and a single daemon thread. start() registers directories, filling a
 * map from watch key to directory, and then submits a task that loops on the service in the
 * background. Listeners run on that thread in registration order. Registration can continue after
 * start, because the optional create listener calls register() from the loop to add new
 * subdirectories.
 */
package com.alibaba.securitysdk.logging.utils.filewatch;

import com.alibaba.securitysdk.logging.utils.OsUtils;
import com.sun.nio.file.ExtendedWatchEventModifier;
import com.sun.nio.file.SensitivityWatchEventModifier;

import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileWatcher {

    private static Logger logger = Logger.getLogger(FileWatcher.class.getName());

    /**
     * Every registration asks for the same three kinds; OVERFLOW is delivered regardless and is
     * skipped in the loop.
     */
    private static final WatchEvent.Kind<?>[] WATCH_EVENT_KINDS = new WatchEvent.Kind<?>[]{
            StandardWatchEventKinds.ENTRY_CREATE,
            StandardWatchEventKinds.ENTRY_MODIFY,
            StandardWatchEventKinds.ENTRY_DELETE
    };

    private final WatchService watchService;

    private final Path root;

    /**
     * Set at construction and read once in start() to choose between a single registration and
     * registering the whole tree.
     */
    private boolean recursive;

    private ExecutorService executorService;

    /**
     * Copy-on-write so the watch thread can iterate while other threads add listeners; each
     * dispatch iterates a snapshot, so a listener added mid-dispatch first sees the next event.
     */
    private List<FileWatchEventListener> fileWatchingListeners;

    /**
     * Volatile so the unlocked checks in start() and isStarted() see the write made under the
     * lock; nothing sets it back to false.
     */
    private volatile boolean isStarted = false;

    private SensitivityWatchEventModifier sensitivityWatchEventModifier;

    /**
     * Maps each registered watch key to its directory; it is written by register(), which can run
     * on the watch thread, and read and pruned by the loop.
     */
    private final Map<WatchKey, Path> keys;

    /**
     * Holds a single listener that registers newly created subdirectories; it joins the active
     * list only when watchWhenCreate is true.
     */
    private final List<FileWatchEventListener> defaultFileWatchingListeners;

    public FileWatcher(Path root) throws IOException {
        this(root, false, false);
    }

    public FileWatcher(Path root, boolean recursive) throws IOException {
        this(root, recursive, false);
    }

    /**
     * checkRoot runs first, so a missing or non-directory root throws before any thread or watch
     * service exists.
     */
    public FileWatcher(Path root, boolean recursive, boolean watchWhenCreate) throws IOException {
        this.root = checkRoot(root);
        this.recursive = recursive;
        fileWatchingListeners = new CopyOnWriteArrayList<FileWatchEventListener>();
        defaultFileWatchingListeners = Collections.<FileWatchEventListener>singletonList(new WatchOnCreateFileWatchEventListener(this));
        if (watchWhenCreate) {
            fileWatchingListeners.addAll(defaultFileWatchingListeners);
        }
        keys = new ConcurrentHashMap<WatchKey, Path>();
        // A daemon thread, so a watcher that is never stopped does not keep the JVM alive; a
        // single thread also means every listener call runs one at a time.
        executorService = Executors.newSingleThreadExecutor(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = Executors.defaultThreadFactory().newThread(r);
                t.setDaemon(true);
                return t;
            }
        });
        watchService = FileSystems.getDefault().newWatchService();
    }

    public void registerListener(FileWatchEventListener listener) {
        fileWatchingListeners.add(listener);
    }

    public void registerListeners(Collection<FileWatchEventListener> listeners) {
        fileWatchingListeners.addAll(listeners);
    }

    public List<FileWatchEventListener> listFileWatchingListeners() {
        return fileWatchingListeners;
    }

    /**
     * Double-checked locking ensures concurrent callers register and submit the task once. A
     * registration IOException reaches the caller before any task is submitted, and isStarted then
     * stays false.
     */
    public void start() throws IOException {
        if (!isStarted) {
            synchronized (this) {
                if (!isStarted) {
                    if (recursive) {
                        registerRecursive();
                    } else {
                        register(root, SensitivityWatchEventModifier.HIGH);
                    }
                    executorService.execute(new FileWatchTask());
                    isStarted = true;
                }
            }
        }
    }

    /**
     * Closing the service unblocks the task waiting in take(). A second stop() after a start
     * repeats both calls, while stop() before start() throws FileWatchException.
     */
    public void stop() throws IOException {
        if (isStarted) {
            watchService.close();
            executorService.shutdown();
        } else if (!executorService.isShutdown()) {
            throw new FileWatchException("The watcher has not yet started!");
        }
    }

    /**
     * Package-private; the manager uses it to report running watchers.
     */
    boolean isStarted() {
        return isStarted;
    }

    private Path checkRoot(Path root) {
        if (!root.toFile().exists() || !root.toFile().isDirectory()) {
            throw new RuntimeException("folder " + root + " does not exist or is not a folder");
        } else {
            return root;
        }
    }

    /**
     * On Windows, one registration with the FILE_TREE modifier covers the whole subtree; elsewhere
     * every directory the walk visits, root included, gets its own key.
     */
    private void registerRecursive() throws IOException {
        if (OsUtils.IS_OS_WINDOWS) {
            root.register(watchService, WATCH_EVENT_KINDS, ExtendedWatchEventModifier.FILE_TREE ,SensitivityWatchEventModifier.HIGH);
        } else {
            Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
                @Override
                public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
                    register(dir, SensitivityWatchEventModifier.HIGH);
                    return FileVisitResult.CONTINUE;
                }
            });
        }
    }

    /**
     * Registering a directory that is already registered returns its existing key, so prev is
     * non-null in that case; an update is logged only when that key now maps to a different path.
     * For example, registering /a twice logs "register" once and nothing the second time.
     */
    void register(Path dir, WatchEvent.Modifier... modifiers) throws IOException {
        WatchKey key = dir.register(watchService, WATCH_EVENT_KINDS, modifiers);

        Path prev = keys.get(key);
        if (prev == null) {
            logger.log(Level.INFO, "register: {0}", new Object[]{dir});
        } else {
            if (!dir.equals(prev)) {
                logger.log(Level.INFO, "update: {0} -> {1}",
                        new Object[]{prev, dir});
            }
        }
        keys.put(key, dir);
    }

    /**
     * Blocks on take() for the next signalled key, dispatches its pending events, then resets the
     * key so it can be signalled again; without the reset that directory would report nothing
     * further.
     */
    void processWatching() throws IOException, InterruptedException {
        WatchKey watchKey;

        while ((watchKey = watchService.take()) != null) {
            for (WatchEvent<?> event : watchKey.pollEvents()) {
                WatchEvent.Kind<?> kind = event.kind();

                // OVERFLOW means events were lost and carries no entry, so it is not forwarded.
                if (kind == StandardWatchEventKinds.OVERFLOW) {
                    continue;
                }
                Path dir = keys.get(watchKey);
                // Events on a key missing from the map are dropped, with one log line each.
                if (dir == null) {
                    logger.info("WatchKey not recognized!!");
                    continue;
                }
                // Each listener gets exactly one callback per event, chosen by kind; an exception
                // thrown by a listener propagates out of this method and ends the watch loop.
                for (FileWatchEventListener listener : fileWatchingListeners) {
                    if (kind == StandardWatchEventKinds.ENTRY_CREATE) {
                        listener.onCreateEvent(watchKey, event);
                    }
                    if (kind == StandardWatchEventKinds.ENTRY_MODIFY) {
                        listener.onModifyEvent(watchKey, event);
                    }
                    if (kind == StandardWatchEventKinds.ENTRY_DELETE) {
                        listener.onDeleteEvent(watchKey, event);
                    }
                }
            }

            // reset() returns false once the directory is gone or the service is closed; the key
            // is then dropped, and when the last key goes the service is closed and the loop
            // exits.
            boolean valid = watchKey.reset();
            if (!valid) {
                watchKey.cancel();
                keys.remove(watchKey);
                if (keys.isEmpty()) {
                    watchService.close();
                    break;
                }
            }
        }

    }

    /**
     * Runs the loop on the executor thread; checked failures are printed and rethrown unchecked,
     * which ends the task on that thread.
     */
    class FileWatchTask implements Runnable {

        @Override
        public void run() {
            try {
                processWatching();
            } catch (IOException | InterruptedException e) {
                e.printStackTrace();
                throw new FileWatchException(e);
            }
        }
    }
}
