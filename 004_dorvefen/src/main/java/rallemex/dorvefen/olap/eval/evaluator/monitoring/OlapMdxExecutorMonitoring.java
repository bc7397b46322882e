/*
 * Records, for each evaluation profile name, which cell executors and which extra executors were
 * created, as bitmaps of executor uids, and reports per-profile counts from those bitmaps.
 * Instances come from create, which in TEST monitoring mode lets a registered static factory
 * supply the instance and otherwise builds this class directly. The two on-create hooks fill their
 * maps while holding a lock on that map, and the count getters read under the same locks, so
 * recording and reading can run on different threads. The total-created counts do not use the
 * maps; they are read from the executor classes' static uid counters.
 */
package rallemex.dorvefen.olap.eval.evaluator.monitoring;

import rallemex.dorvefen.configuration.component.OlapEngineMdxEvalProfile;
import rallemex.dorvefen.configuration.component.OlapEngineMdxEvalProfileMonitoringMode;
import rallemex.dorvefen.olap.eval.extra.OlapMdxExtraExecutor;
import rallemex.dorvefen.olap.eval.facts.cells.OlapMdxCellExecutor;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapFactory;
import rallemex.dorvefen.pub.principal.OlapPrincipal;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class OlapMdxExecutorMonitoring {

  /**
   * Global hook that create consults only in TEST mode; if it is null, or if it returns null,
   * create falls back to a plain instance.
   */
  @Nullable
  public static Factory factory = null;

  public interface Factory {
    OlapMdxExecutorMonitoring create();
  }

  /**
   * Maps a profile name to a bitmap of the uids of cell executors created under that profile; all
   * access synchronizes on this map.
   */
  private final Map<String, OlapBitmap> profileCellExecutors = new HashMap<>();
  /**
   * Same as the cell map but for extra executors, with its own lock, so cell and extra recording
   * do not block each other.
   */
  private final Map<String, OlapBitmap> profileExtraExecutors = new HashMap<>();

  /**
   * Protected, so instances come from create or from subclasses, such as one a factory returns.
   */
  protected OlapMdxExecutorMonitoring() {
  }

  public static OlapMdxExecutorMonitoring create(OlapEngineMdxEvalProfileMonitoringMode mode) {
    if (mode == OlapEngineMdxEvalProfileMonitoringMode.TEST && factory != null) {
      OlapMdxExecutorMonitoring mdxExecutorMonitoring = factory.create();
      // A null from the factory is not passed on; control falls through to the plain instance
      // below.
      if (mdxExecutorMonitoring != null) {
        return mdxExecutorMonitoring;
      }
    }

    return new OlapMdxExecutorMonitoring();
  }

  public void onCreateCellExecutor(OlapEngineMdxEvalProfile profile, OlapMdxCellExecutor executor) {
    synchronized (profileCellExecutors) {
      // The bitmap is created on the first executor seen for a profile name. Keys are names, so
      // two profile objects with the same name share one bitmap.
      OlapBitmap executors = profileCellExecutors.get(profile.getName());
      if (executors == null) {
        profileCellExecutors.put(profile.getName(), executors = OlapBitmapFactory.createBitmap());
      }

      // The bit index is the executor's uid, so the bitmap's cardinality later gives the number of
      // distinct uids recorded for this profile.
      executors.setBit(executor.getUid());
    }
  }

  public void onDeleteCellExecutor(OlapMdxCellExecutor executor) {
  }

  public void onBeforeCellProcessing(OlapPrincipal user, OlapEngineMdxEvalProfile profile, OlapMdxCellExecutor executor) {
  }

  public void onAfterCellProcessing(OlapPrincipal user, OlapEngineMdxEvalProfile profile, OlapMdxCellExecutor executor) {
  }

  public int getCreatedCellExecutorCount() {
    // Comes from the cell executor class's static uid counter, not from the per-profile bitmaps,
    // so it does not depend on which monitoring instance or profile saw the executors.
    return OlapMdxCellExecutor.getCurrentUid();
  }

  public void onCreateExtraExecutor(OlapEngineMdxEvalProfile profile, OlapMdxExtraExecutor executor) {
    synchronized (profileExtraExecutors) {
      OlapBitmap executors = profileExtraExecutors.get(profile.getName());
      if (executors == null) {
        profileExtraExecutors.put(profile.getName(), executors = OlapBitmapFactory.createBitmap());
      }

      executors.setBit(executor.getUid());
    }
  }

  public void onDeleteExtraExecutor(OlapMdxExtraExecutor executor) {
  }

  public void onBeforeExtraProcessing(OlapPrincipal user, OlapEngineMdxEvalProfile profile, OlapMdxExtraExecutor executor) {
  }

  public void onAfterExtraProcessing(OlapPrincipal user, OlapEngineMdxEvalProfile profile, OlapMdxExtraExecutor executor) {
  }

  public int getCreatedExtraExecutorCount() {
    // Like the cell count, this reads the extra executor class's static uid counter rather than
    // the bitmaps.
    return OlapMdxExtraExecutor.getCurrentUid();
  }

  @Nullable
  public Integer getMaxRequestCount(String profile) {
    return null;
  }

  /**
   * Builds a fresh map from profile name to number of set bits, copied while the lock is held, so
   * the caller can use it while recording goes on. It is empty until a cell executor has been
   * recorded.
   */
  public Map<String, Long> getProfileCellExecutorCounts() {
    Map<String, Long> counts = new HashMap<>();

    synchronized (profileCellExecutors) {
      for (Map.Entry<String, OlapBitmap> e : profileCellExecutors.entrySet()) {
        String name = e.getKey();
        OlapBitmap executors = e.getValue();
        counts.put(name, executors.cardinality());
      }
    }

    return counts;
  }

  /**
   * Same snapshot as for cell executors, taken over the extra executor bitmaps under their own
   * lock.
   */
  public Map<String, Long> getProfileExtraExecutorCounts() {
    Map<String, Long> counts = new HashMap<>();

    synchronized (profileExtraExecutors) {
      for (Map.Entry<String, OlapBitmap> e : profileExtraExecutors.entrySet()) {
        String name = e.getKey();
        OlapBitmap executors = e.getValue();
        counts.put(name, executors.cardinality());
      }
    }

    return counts;
  }
}
