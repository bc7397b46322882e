/*
 * Watches the parent directories of an optional lix file and an optional conf file, and reports
 * changes to the lix file to a listener. The constructor works out the distinct parent directories
 * and registers them with a WatchService. start then runs a Watcher on its own thread, which takes
 * keys, filters events by file name and queues matching paths. A one-second timer that restarts on
 * each event delivers the queued paths in one batch. shutdown closes the service, which ends the
 * loop. If no directory could be watched, start does nothing.
 */
package rallemex.dorvefen.server;

import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.Watchable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class DorveFenServerWatcher {
    public static final Logger LOGGER = OlapLoggers.FILE_WATCHER;
    /**
     * Null when there was no directory to watch, when every registration failed, or when the
     * service could not be created; start and shutdown both check for this.
     */
    @Nullable
    private final WatchService watchService;
    private final DorveFenServerWatcherListener listener;
    /**
     * Bare file names, not paths; events are matched on these alone. A missing file leaves an
     * empty name.
     */
    private final String lixName;
    private final String confName;

    /**
     * Set once by shutdown. It makes a repeated shutdown a no-op and lets the loop tell a shutdown
     * interrupt from any other interrupt.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean();
    /**
     * Holds the watcher thread so that shutdown can interrupt it when closing the service fails.
     */
    private final AtomicReference<Thread> thread = new AtomicReference<>();
    //--------------------------------------------------------------------------
    public DorveFenServerWatcher(@Nullable File lix, @Nullable File conf, DorveFenServerWatcherListener listener) {
        // A WatchService watches directories, not files, so the files are turned into their parent
        // directories first.
        List<Path> paths = DorveFenServerWatcher.setupPaths(lix, conf);
        WatchService watchService = null;
        if (paths != null && !paths.isEmpty()) {
            try {
                watchService = FileSystems.getDefault().newWatchService();
                // Registration returns false only when no directory was registered. The service is
                // then closed and dropped, so start creates no thread.
                if (!DorveFenServerWatcher.register(watchService, paths)) {
                    IOUtils.closeQuietly(watchService);
                    watchService = null;
                }
            } catch (IOException ex) {
                LOGGER.error("[file-watcher] unexpected create error", ex);
                watchService = null;
            }
        }
        this.watchService = watchService;
        this.listener = listener;
        this.lixName = lix != null ? lix.getName() : "";
        this.confName = conf != null ? conf.getName() : "";
        thread.set(null);
        shutdown.set(false);
    }
    //--------------------------------------------------------------------------
    @Nullable
    private static List<Path> setupPaths(@Nullable File lix, @Nullable File conf) {
        List<Path> paths = new ArrayList<>();
        setupPath(paths, lix);
        setupPath(paths, conf);
        return paths;
    }
    //--------------------------------------------------------------------------
    private static void setupPath(List<Path> paths, @Nullable File file) {
        if (file == null) {
            return;
        }
        // A file given by a bare relative name has no parent, so it adds no directory and its
        // changes are never seen.
        File pFile = file.getParentFile();
        if (pFile == null) {
            return;
        }
        Path fPath = pFile.toPath();
        boolean contained = false;
        try {
            for (Path path : paths) {
                // Files.isSameFile compares the real locations. Two files in one directory, such
                // as /a/x.lix and /a/y.conf, therefore give one entry /a, even when the two paths
                // are spelled differently.
                if (Files.isSameFile(path, fPath)) {
                    contained = true;
                    break;
                }
            }
        } catch (IOException ex) {
            LOGGER.error("[file-watcher] unexpected setup error [" + file.getAbsolutePath() + "]", ex);
            // When the comparison fails, for example because a directory does not exist, the path
            // is treated as present and is not added.
            contained = true;
        }
        if (!contained) {
            paths.add(fPath);
        }
    }
    //--------------------------------------------------------------------------
    private static boolean register(WatchService watchService, List<Path> paths) {
        // Becomes true once any single directory registers. A failure on one directory is logged
        // and does not stop the others.
        boolean registered = false;
        for (Path path : paths) {
            try {
                LOGGER.info("[file-watcher] watching : " + path);
                path.register(watchService,
                              StandardWatchEventKinds.ENTRY_CREATE,
                              StandardWatchEventKinds.ENTRY_DELETE,
                              StandardWatchEventKinds.ENTRY_MODIFY);
                registered = true;
            } catch (IOException ex) {
                LOGGER.error("[file-watcher] unexpected register error [" + path + "]", ex);
            }
        }
        return registered;
    }
    //--------------------------------------------------------------------------
    public void start() {
        if (watchService != null) {
            // Each call creates and starts a new thread and overwrites the reference, so start is
            // meant to be called once.
            thread.set(new Thread(new Watcher(), "watcher"));
            thread.get().start();
        }
    }
    //==========================================================================
    class Watcher implements Runnable {
        /**
         * Absolute paths waiting to be reported. As a set it merges repeated events for one file,
         * and it is guarded by its own monitor because the watcher thread and the timer thread
         * both use it.
         */
        private final Set<String> toNotify = new HashSet<>();
        /**
         * Only the most recent timer is kept. Each new event cancels it and schedules a fresh one.
         */
        private Timer delayedNotificationTimer;

        @Override
        public void run() {
            LOGGER.info("[file-watcher] watching");
            while (true) {
                try {
                    // take blocks until a key is signalled. After shutdown closes the service it
                    // throws ClosedWatchServiceException, which is the normal way out of the loop.
                    WatchKey key = watchService.take();
                    Watchable watched = key.watchable();
                    if (watched instanceof Path) {
                        Path parent = (Path) watched;
                        for (WatchEvent<?> event : key.pollEvents()) {
                            // The context of an event is the entry name relative to the watched
                            // directory, so it is resolved against the directory again in
                            // onChange.
                            Object evt = event.context();
                            if (evt instanceof Path) {
                                onChange(parent, event.kind(), event.count(), (Path) evt);
                            }
                        }
                    }
                    // Without reset the key is never signalled again. A false result means the key
                    // is invalid, for example because the directory is gone, so that directory is
                    // no longer watched.
                    if (!key.reset()) {
                        key.cancel();
                    }
                } catch (ClosedWatchServiceException ex) {
                    LOGGER.warn("[file-watcher] closed [" + shutdown.get() + "]");
                    break;
                } catch (InterruptedException ex) {
                    // An interrupt that does not come from shutdown is logged and the loop waits
                    // again.
                    LOGGER.warn("[file-watcher] interrupted [" + shutdown.get() + "]");
                    if (shutdown.get()) {
                        break;
                    }
                }
            }
            LOGGER.info("[file-watcher] watching done");
        }

        private void onChange(Path parent, WatchEvent.Kind<?> kind, int count, Path path) {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[file-watcher] " + kind + "(" + count + ") " + parent + " - " + path);
            }
            File parentFile = parent.toFile();
            File file = path.toFile();
            String name = file.getName();
            // Deletions are ignored. Only creating or modifying an entry whose name matches the
            // lix or conf name goes on. A file with the same name in the other watched directory
            // also matches.
            if ((kind == StandardWatchEventKinds.ENTRY_CREATE || kind == StandardWatchEventKinds.ENTRY_MODIFY) && (lixName.equals(name) || confName.equals(name))) {
                onFileChange(new File(parentFile, file.getName()));
            }
        }

        private void onFileChange(File file) {
            synchronized (toNotify) {
                // add returns false when the path is already queued, so present only feeds the
                // debug log and the path is still queued once.
                boolean present = !toNotify.add(file.getAbsolutePath());
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[file-watcher] " + file.getName() + " (duplicated:" + present + ")");
                }
                if (delayedNotificationTimer != null) {
                    delayedNotificationTimer.cancel();
                }
                // notifications are delayed so that bursts of events are reported once
                delayedNotificationTimer = new Timer();
                // The batch goes out 1000 ms after the last event. For example, three MODIFY
                // events 300 ms apart give one notification about 1.6 s after the first. This
                // callback runs on the timer's thread, not the watcher thread.
                delayedNotificationTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        performNotifications();
                    }
                }, 1000);
            }
        }

        private void performNotifications() {
            List<String> paths = new ArrayList<>();
            synchronized (toNotify) {
                // The set is copied and cleared under the lock, and the listener is then called
                // outside it, so events that arrive while the listener runs are queued for the
                // next batch.
                paths.addAll(toNotify);
                toNotify.clear();
            }
            for (String path : paths) {
                // Only paths ending with the lix name reach the listener. Queued conf paths are
                // cleared here without being reported.
                if (path.endsWith(lixName)) {
                    LOGGER.info("[file-watcher] " + path);
                    listener.onLixChange(new File(path));
                }
            }
        }
    }

    public void shutdown() {
        if (shutdown.get()) {
            return;
        }
        LOGGER.info("[file-watcher] shutting down");
        shutdown.set(true);
        if (watchService != null) {
            try {
                // Closing makes the blocked take throw ClosedWatchServiceException, which ends the
                // watcher loop.
                watchService.close();
            } catch (IOException ex) {
                LOGGER.info("[file-watcher] unexpected close error", ex);
                // Only when the close fails is the thread interrupted. Because the shutdown flag
                // is already set, the loop treats that interrupt as the end.
                Thread thread = this.thread.get();
                if (thread != null) {
                    thread.interrupt();
                }
            }
        }
        LOGGER.info("[file-watcher] shut down");
    }
}
