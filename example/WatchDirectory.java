/*
 * Watches a directory tree through the shared manager and prints one line per create, modify or
 * delete event, naming the full path of the entry. The main method creates and starts the watcher,
 * then blocks on standard input until it ends, and only then stops the watcher.
 */
import com.alibaba.securitysdk.logging.utils.filewatch.FileWatchEventListenerAdapter;
import com.alibaba.securitysdk.logging.utils.filewatch.FileWatcher;
import com.alibaba.securitysdk.logging.utils.filewatch.FileWatcherManager;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;

/**
 * Prints each create, modify and delete in the directory tree given as argument, until standard
 * input ends.
 */
public class WatchDirectory {

    public static void main(String[] args) throws Exception {
        // Exactly one argument, the directory, is accepted; anything else prints usage and exits
        // with status 1.
        if (args.length != 1) {
            System.err.println("usage: java -cp target/classes example/WatchDirectory.java DIR");
            System.exit(1);
        }
        Path root = Paths.get(args[0]);
        // The true argument asks for subdirectories to be watched as well, as the startup message
        // says.
        FileWatcher fileWatcher = FileWatcherManager.INSTANCE.createFileWatcher(root, true, new FileWatchEventListenerAdapter() {
            @Override
            public void onCreateEvent(WatchKey watchKey, WatchEvent event) {
                print("CREATE", watchKey, event);
            }

            @Override
            public void onModifyEvent(WatchKey watchKey, WatchEvent event) {
                print("MODIFY", watchKey, event);
            }

            @Override
            public void onDeleteEvent(WatchKey watchKey, WatchEvent event) {
                print("DELETE", watchKey, event);
            }
        });
        fileWatcher.start();
        System.out.println("Watching " + root + " and the subdirectories it holds now; end standard input to stop.");
        // read returns -1 only at end of stream, so the main thread stays here while the watcher
        // delivers events.
        while (System.in.read() != -1) {
            // Input is ignored; only its end matters.
        }
        fileWatcher.stop();
    }

    private static void print(String kind, WatchKey watchKey, WatchEvent event) {
        // watchable() is the directory the key was registered for and context() the entry name
        // relative to it, so root/sub with b.txt prints root/sub/b.txt.
        System.out.println(kind + " " + ((Path) watchKey.watchable()).resolve((Path) event.context()));
    }
}
