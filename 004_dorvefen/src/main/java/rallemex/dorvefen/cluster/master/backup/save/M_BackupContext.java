/*
 * Holds the state of one backup during a build and routes build events to the backup manager. This
 * state covers the mode, the target directory, the processing-phase flags and the error status.
 * The fact and M2M phase flags, set through their setters, decide whether table readers are
 * decorated for saving and whether partitions may be set up. setOnError and resetOnError toggle
 * the schema's backup switch and report to the request status manager. cleanupOnError hands a
 * failed directory to the housekeeper. The lifecycle hooks pick, by mode, which unresolved rows
 * and save points get saved.
 */
package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.utils.CdExceptionUtils;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderError;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalMeasureGroupManager;
import rallemex.dorvefen.cluster.master.local.facts.M_FactsLocalPartition;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.configuration.component.OlapEngineBackupConfiguration;
import rallemex.dorvefen.housekeeper.M_HouseKeeper;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineApplicationContext;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.jetbrains.annotations.Nullable;

public class M_BackupContext {
  /**
   * Static counter shared by all contexts, so each context receives a distinct uuid, the first
   * being 0.
   */
  private static final AtomicLong NEXT_UUID = new AtomicLong(0);

  //----------------------------------------------------------------------------
  //  priv: fields
  //----------------------------------------------------------------------------
  private final AtomicInteger NEXT_PARTITION_BACKUP_ID = new AtomicInteger(0);
  private final long uuid = NEXT_UUID.getAndIncrement();
  private final M_BackupManager backupManager;
  private final OlapBuilderContext context;
  private final S_BackupMode mode;
  private final File parentDir;
  private final File dir;
  /**
   * These flags are volatile, so a write on one thread is visible to reads on other threads.
   */
  private volatile boolean factProcessing;
  private volatile boolean m2mProcessing;
  private volatile boolean incrLoadWithoutData;
  private volatile boolean onError;
  private volatile String onErrorMessage;
  private volatile @Nullable String onErrorStacktrace;


  public M_BackupContext(M_BackupManager backupManager, OlapBuilderContext context, S_BackupMode mode, File parentDir, File dir) {
    this.backupManager = backupManager;
    this.context = context;
    this.mode = mode;
    this.parentDir = parentDir;
    this.dir = dir;
  }

  public CdVFileSystem getVfs() { return backupManager.getVfs(); }
  public OlapEngineBackupConfiguration getConfiguration() {return backupManager.getConfiguration();}
  public boolean isCancelling() { return context.isCancelling(); }


  public long getUUID() { return uuid; }
  /**
   * Joins the schema name and the directory name, which is the backup timestamp, for example
   * "sales T1".
   */
  public String getInfoForError() {
    String schemaName = getSchema().getName();
    String timestamp = dir.getName();

    return schemaName + " " + timestamp;
  }

  public M_HouseKeeper getHouseKeeper() {
    OlapEngineRequestContext engineContext = context.getEngineContext();
    OlapEngineApplicationContext appContext = engineContext.getApplicationContext();
    M_HouseKeeper houseKeeper = appContext.getHouseKeeper();

    return houseKeeper;
  }

  public OlapSchema getSchema() { return context.getSchema(); }
  public String getSchemaName() { return getSchema().getName(); }

  public S_BackupMode getMode() { return mode; }
  public File getParentDir() { return parentDir; }
  public File getDir() { return dir; }
  public File getTablesDir() { return new File(dir, "tables"); }
  public File getM2MsDir() { return new File(dir, "m2ms"); }
  public File getBridgesDir() { return new File(dir, "bridges"); }
  public File getFactsDir() { return new File(dir, "facts"); }
  public File getSavePointsDir() { return new File(dir, "save-points"); }
  public File getCubesUnresolvedRowsDir() { return new File(dir, "unresolved-rows"); }
  /**
   * Unresolved M2M rows share the m2ms directory rather than having a folder of their own.
   */
  public File getM2MsUnresolvedRowsDir() { return getM2MsDir(); }

  public int getNextPartitionBackupID() { return NEXT_PARTITION_BACKUP_ID.getAndIncrement(); }

  public boolean isIncrLoad() { return mode == S_BackupMode.INCR_LOAD; }
  /**
   * True until onIncrLoadWithoutData sets the flag.
   */
  public boolean isIncrLoadWithData() { return !incrLoadWithoutData; }
  public boolean isServerWithPartitionHistory() { OlapEngineBackupConfiguration configuration = getConfiguration(); boolean withHistory = configuration.isWithPartitionHistory(); return withHistory; }
  public boolean isServerWithBackupHistory() { OlapEngineBackupConfiguration configuration = getConfiguration(); boolean withHistory = configuration.isServerWithBackupHistory(); return withHistory; }
  public boolean isContinueBackupOnLoadPartitionsOnError() { return context.isContinueBackupOnLoadPartitionsOnError(); }

  public void compact(String timestamp) { M_BackupCompacter.compact(this, timestamp);}

  public boolean isOnError() { return onError; }
  /**
   * Marks the build as failed, disables backup on the schema, and reports two errors to the
   * request's status manager: the message under BACKUP_ERROR and the stacktrace under
   * BACKUP_ERROR_DETAILS.
   */
  public void setOnError(String error, @Nullable Exception ex) {
    onError = true;

    OlapSchema schema = getSchema();
    schema.disableBackupOnError();

    onErrorMessage = error;
    // The stacktrace is replaced only when an exception is given; with a null ex, the value stored
    // by an earlier call stays.
    if (ex != null) {
      onErrorStacktrace = CdExceptionUtils.getStackTraceAsStringX(ex);
    }

    OlapEngineRequestContext engineContext = context.getEngineContext();
    DorveFenRequestStatusManager statusManager = engineContext.getRequestStatusManager();
    String reqUUID = engineContext.getRequestClientUUID();

    statusManager.onRequestBackupError(reqUUID, new OlapBuilderError(OlapBuilderErrorCode.BACKUP_ERROR, onErrorMessage));
    statusManager.onRequestBackupError(reqUUID, new OlapBuilderError(OlapBuilderErrorCode.BACKUP_ERROR_DETAILS, onErrorStacktrace));
  }

  /**
   * Reverses setOnError: clears the flag and the stored texts, re-enables schema backup, and
   * reports the reason under BACKUP_ERROR.
   */
  public void resetOnError(String reason) {
    onError = false;

    OlapSchema schema = getSchema();
    schema.resetDisableBackupOnError();

    onErrorMessage = null;
    onErrorStacktrace = null;

    OlapEngineRequestContext engineContext = context.getEngineContext();
    DorveFenRequestStatusManager statusManager = engineContext.getRequestStatusManager();
    String reqUUID = engineContext.getRequestClientUUID();

    statusManager.onRequestBackupError(reqUUID, new OlapBuilderError(OlapBuilderErrorCode.BACKUP_ERROR, reason));
  }

  /**
   * Returns null when no message is stored; otherwise the message, followed by a newline and the
   * stacktrace when one is present, for example "m\ns".
   */
  public @Nullable String getBackupError() {
    String error = null;
    if (onErrorMessage != null) {
      error = onErrorMessage;
      if (onErrorStacktrace != null) {
        error += "\n" + onErrorStacktrace;
      }
    }

    return error;
  }

  public void cleanupOnError(File dir, boolean onCancelled) {
    OlapEngineRequestContext engineContext = context.getEngineContext();
    OlapEngineComponent olapEngine = engineContext.getOlapEngineComponent();

    boolean keepError;
    // A cancelled build keeps the error only if the schema is still loaded, while any other
    // failure keeps it. Keeping means the job writes error.txt and removes only the
    // sub-directories, instead of deleting everything.
    if (onCancelled) {
      OlapSchema schema = context.getSchema();
      String schemaName = schema.getName();

      boolean schemaLoaded = olapEngine.isSchemaLoaded(context.asRuntimeContext(), schemaName);
      keepError = schemaLoaded;
    } else {
      keepError = true;
    }

    OlapEngineApplicationContext appContext = engineContext.getApplicationContext();
    M_HouseKeeper houseKeeper = appContext.getHouseKeeper();

    // Message and stacktrace are read now, so a later resetOnError does not change what this job
    // writes.
    houseKeeper.cleanup(new M_BackupCleanupBackupOnErrorJob(getVfs(), dir, keepError, onErrorMessage, onErrorStacktrace));
  }

  public void deletePrevBackups(String schema, String timestamp) throws IOException {
    backupManager.deletePrevBackups(this, schema, timestamp);
  }

  public IOlapBuilderTableRowReader decorateTableReaderForBackup(IOlapBuilderTableRowReader reader, boolean tablePartition) {
    // Outside INCR_LOAD, readers used during fact or M2M processing pass through unchanged, and a
    // partitioned table read outside those phases is rejected. In INCR_LOAD only M2M processing
    // passes through, so INCR_LOAD with factProcessing true yields a decorated reader.
    if (mode != S_BackupMode.INCR_LOAD) {
      if (factProcessing || m2mProcessing) {
        return reader;
      }
      if (tablePartition) {
        throw new RuntimeException("internal error: table [" + reader.getTableName() + "] with partition not supported");
      }
    }

    if (m2mProcessing) {
      return reader;
    }

    return backupManager.decorateTableReaderForSave(this, reader);
  }

  public void setFactProcessing(boolean factProcessing) { this.factProcessing = factProcessing; }
  public void setupUnloadPartitionForBackup(M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) { backupManager.setupUnloadPartitionForSave(this, measureGroup, partition); }

  public void setupPartitionForBackup(M_FactsLocalMeasureGroupManager measureGroup, M_FactsLocalPartition partition) {
    // Incremental loads skip partition setup. Other modes need the fact or M2M phase to be active;
    // otherwise the context is put on error and nothing is set up.
    if (mode == S_BackupMode.INCR_LOAD) {
      return;
    }

    if (!factProcessing && !m2mProcessing) {
      OlapLoggers.BACKUP.error("[backup] internal error: inconsistent partition usage [" + measureGroup.getName() + "] [" + partition.getNameForStats() + "]");
      setOnError("internal error: inconsistent partition usage [" + measureGroup.getName() + "] [" + partition.getNameForStats() + "]", null);
      return;
    }

    backupManager.setupPartitionForSave(this, measureGroup, partition);
  }

  public void setForMany2ManyProcessing(boolean m2mProcessing) { this.m2mProcessing = m2mProcessing; }
  public void saveMany2Many() { backupManager.saveMany2Many(this); }
  public void saveBridges() { backupManager.saveBridges(this); }

  /**
   * Drops the temporary container and re-enables backup after a recoverable incremental-load
   * error.
   */
  public void onIncrLoadWithErrorPhaseI() {
    deleteIncrLoadTemporaryContainer();
    resetOnError("Backup re-activated because of incr. load recoverable error!");
  }

  public void onIncrLoadWithoutData() {
    deleteIncrLoadTemporaryContainer();
    incrLoadWithoutData = true;
  }

  public void onIncrLoadWithDataMoved() {
    deleteIncrLoadTemporaryContainer();
  }

  private void deleteIncrLoadTemporaryContainer() {
    // Only INCR_LOAD deletes anything here. When the backup directory's parent is a temporary
    // path, the whole parent goes; otherwise only the directory itself is deleted.
    if (mode == S_BackupMode.INCR_LOAD) {
      CdVFileSystem vfs = backupManager.getVfs();
      File parent = dir.getParentFile();
      if (parent != null && CdVFileSystem.isTemporary(parent.toPath())) {
        vfs.delete(parent);
      } else {
        vfs.delete(dir);
      }
    }
  }

  public void onLoadPartitionAdopted() {
    // Partition and measure-group loads save unresolved cube rows when the load is adopted, which
    // is why onBuildCompleted skips them for these modes.
    if (mode == S_BackupMode.LOAD_PARTITIONS || mode == S_BackupMode.LOAD_MEASURE_GROUPS) {
      backupManager.saveCubesUnresolvedRows(this);
    }
  }

  public void onBuildCompleted() {
    // INCR_LOAD saves only unresolved M2M rows and partition or measure-group loads only save
    // points, while every other mode saves unresolved cube rows, unresolved M2M rows and save
    // points.
    if (mode == S_BackupMode.INCR_LOAD) {
      backupManager.saveM2MsUnresolvedRows(this);
    } else if (mode == S_BackupMode.LOAD_PARTITIONS || mode == S_BackupMode.LOAD_MEASURE_GROUPS) {
      backupManager.saveIncrLoadSavePoints(this);
    } else {
      backupManager.saveCubesUnresolvedRows(this);
      backupManager.saveM2MsUnresolvedRows(this);
      backupManager.saveIncrLoadSavePoints(this);
    }
  }

  public void onBuildFinally(OlapSchema schema, boolean succeeded) {
    // The directory name is the backup timestamp handed to the manager.
    String timestamp = dir.getName();
    backupManager.onBackupFinally(this, schema, timestamp, succeeded);
  }

}
