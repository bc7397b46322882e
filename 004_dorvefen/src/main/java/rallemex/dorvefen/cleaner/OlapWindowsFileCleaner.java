package rallemex.dorvefen.cleaner;

import rallemex.dorvefen.common.executor.OlapThreadFactory;
import rallemex.dorvefen.configuration.component.OlapEngineComponentConfiguration;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;

/**
 * Windows keeps memory mapped files locked until their buffers are garbage collected: the
 * registered files are deleted again periodically until it works.
 */
public final class OlapWindowsFileCleaner implements OlapFileCleaner {

    private static final int PERIOD_S = 60;

    /**
     * Concurrent set, because register runs on any thread while clean iterates on the executor
     * thread. A file registered twice is held once.
     */
    private final Set<File> files = ConcurrentHashMap.newKeySet();

    private final ScheduledExecutorService executor;

    private OlapWindowsFileCleaner(int periodS) {
        executor = Executors.newSingleThreadScheduledExecutor(new OlapThreadFactory("file-cleaner"));
        // Fixed delay, so a slow pass never overlaps the next one. The first pass comes one
        // period, 60 s, after creation.
        executor.scheduleWithFixedDelay(this::clean, periodS, periodS, TimeUnit.SECONDS);
    }

    public static OlapWindowsFileCleaner create(OlapEngineComponentConfiguration configuration) {
        OlapLoggers.GENERAL.info("[file-cleaner] started (period: " + PERIOD_S + "s)");
        return new OlapWindowsFileCleaner(PERIOD_S);
    }

    @Override
    public void register(File file) {
        files.add(file);
    }

    private void clean() {
        // Nothing registered: skip the costly collection.
        if (files.isEmpty()) {
            return;
        }
        // buffers of unreachable mappings are released only once collected
        System.gc();
        for (File file : files) {
            // A file already gone, or deleted now (directories recursively, failures without
            // exception), leaves the set. The others wait for the next pass.
            if (!file.exists() || FileUtils.deleteQuietly(file)) {
                files.remove(file);
            }
        }
    }

    @Override
    public void shutdownNow() {
        // Periodic passes stop first; one last pass then runs on the calling thread.
        executor.shutdownNow();
        clean();
        if (!files.isEmpty()) {
            OlapLoggers.GENERAL.warn("[file-cleaner] " + files.size() + " file(s) could not be deleted");
        }
    }
}
