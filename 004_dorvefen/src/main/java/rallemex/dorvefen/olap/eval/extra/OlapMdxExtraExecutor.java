package rallemex.dorvefen.olap.eval.extra;

import rallemex.dorvefen.olap.executor.OlapMdxThreadPoolExecutorService;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Thread pool running the extra tasks of the MDX statements of one evaluation profile. Each
 * instance has a unique id (1, 2, ...).
 */
public class OlapMdxExtraExecutor extends OlapMdxThreadPoolExecutorService {
    /**
     * Counts instances of this class only; the cell executors keep their own counter, so an extra
     * executor and a cell executor may share an id.
     */
    private static final AtomicInteger UID = new AtomicInteger();

    private final int uid;
    private final int threadCount;

    public OlapMdxExtraExecutor(String profileName, int threadCount) {
        super("mdx-extra-" + profileName, threadCount);
        // Atomic, so executors built on concurrent threads still get distinct ids. The first one
        // gets 1, and ids are never reused.
        this.uid = UID.incrementAndGet();
        this.threadCount = threadCount;
    }

    /**
     * The number of executors created so far (the id of the last one).
     */
    public static int getCurrentUid() {
        return UID.get();
    }

    public int getUid() {
        return uid;
    }

    public int threadCount() {
        return threadCount;
    }
}
