/*
 * Compacts a schema's backup after a build, steered by the context's mode. compact first runs the
 * load-partitions step, which acts only in LOAD_PARTITIONS mode. It then runs the previous-backups
 * step, which acts only in FULL_LOAD mode and only when the server keeps no backup history. Both
 * steps log their start and end, skip when the schema has no backup directory, and log runtime or
 * IO exceptions as errors instead of throwing them. The static debug_ hook, when set, counts
 * partitions handled by the nested PartitionCompacter.
 */
package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.cluster.master.backup.restore.M_RestorePartition;
import rallemex.dorvefen.cluster.shared.backup.S_BackupHelper;
import rallemex.dorvefen.cluster.shared.backup.S_BackupMode;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public abstract class M_BackupCompacter {
  //----------------------------------------------------------------------------
  //  pub: definition
  //----------------------------------------------------------------------------
  public static M_BackupCompacterDebug debug_ = null;

  //----------------------------------------------------------------------------
  //  pub: definition
  //----------------------------------------------------------------------------
  public static void compact(M_BackupContext context, String timestamp) {
    compactLoadPartitions(context, timestamp);
    compactPrevBackups(context);
  }

  public static void compactLoadPartitions(M_BackupContext context, String timestamp) {
    S_BackupMode mode = context.getMode();
    if (mode != S_BackupMode.LOAD_PARTITIONS) {
      return;
    }

    OlapSchema schema = context.getSchema();
    String schemaName = schema.getName();
    // Start time feeds the elapsed time printed in the completion log, which is written even after
    // a logged error.
    final long startMS = System.currentTimeMillis();
    OlapLoggers.BACKUP.info("[backup] compacting partitions started [" + schemaName + "]");

    File backupDir = schema.getBackupDir();
    if (backupDir == null) {
      OlapLoggers.BACKUP.info("[backup] compacting partitions completed [" + schemaName + "] no backup directory");
      return;
    }

    try {
      compactLoadPartitions(context, schema, schemaName, backupDir, timestamp);
    } catch (RuntimeException|IOException ex) {
      OlapLoggers.BACKUP.error("[backup] compacting partitions unexpected error [" + schemaName + "]", ex);
    }

    OlapLoggers.BACKUP.info("[backup] compacting partitions completed [" + schemaName + "] [" + CdTimeUtils.formatMillisEx(startMS) + "]");
  }

  /**
   * Both server and backup with partition history means nothing is done. A server without history
   * but a backup with history first marks the backup as without history. In every case but the
   * first, the shrinker then runs.
   */
  private static void compactLoadPartitions(M_BackupContext context, OlapSchema schema, String schemaName, File backupDir, String timestamp) throws IOException {
    boolean serverWithHistory = context.isServerWithPartitionHistory();
    boolean backupWithHistory = S_BackupHelper.isBackupWithPartitionHistory(backupDir);

    if (serverWithHistory) {
      if (backupWithHistory) {
        OlapLoggers.BACKUP.info("[backup] compacting partitions [server w/ history] [backup w/ history] ignored");
        return;
      }
      OlapLoggers.BACKUP.info("[backup] compacting partitions [server w/ history] [backup wo/ history]");
    } else {
      if (backupWithHistory) {
        OlapLoggers.BACKUP.info("[backup] compacting partitions [server wo/ history] [backup w/ history]");
        S_BackupHelper.setBackupWithNoPartitionHistory(backupDir);
      } else {
        OlapLoggers.BACKUP.info("[backup] compacting partitions [server wo/ history] [backup wo/ history]");
      }
    }

    // The shrinker is cached on the schema. The first call does a full compacting over the vfs and
    // stores the shrinker, and later calls only compact incrementally for the given timestamp.
    M_BackupShrinker shrinker = schema.getBackupShrinker();
    if (shrinker == null) {
      shrinker = new M_BackupShrinker();

      shrinker.performFullCompacting(context.getVfs(), schemaName, backupDir);
      schema.setBackupShrinker(shrinker);
    } else {
      shrinker.performIncrCompacting(schemaName, backupDir, timestamp);
    }
  }

  public static void compactPrevBackups(M_BackupContext context) {
    S_BackupMode mode = context.getMode();
    if (mode != S_BackupMode.FULL_LOAD) {
      return;
    }

    boolean serverWithHistory = context.isServerWithBackupHistory();
    if (serverWithHistory) {
      return;
    }

    OlapSchema schema = context.getSchema();
    String schemaName = schema.getName();
    OlapLoggers.BACKUP.info("[backup] deleting prev. backups started [" + schemaName + "]");

    File backupDir = schema.getBackupDir();
    if (backupDir == null) {
      OlapLoggers.BACKUP.info("[backup] deleting prev. backups completed [" + schemaName + "] no backup directory");
      return;
    }

    try {
      // The backup directory's name serves as the timestamp whose earlier backups the context's
      // backup manager deletes.
      compactPrevBackups(context, schemaName, backupDir.getName());
    } catch (RuntimeException|IOException ex) {
      OlapLoggers.BACKUP.error("[backup] deleting prev. backups started unexpected error [" + schemaName + "]", ex);
    }

    OlapLoggers.BACKUP.info("[backup] deleting prev. backups started completed [" + schemaName + "]");
  }

  private static void compactPrevBackups(M_BackupContext context, String schemaName, String timestamp) throws IOException {
    context.deletePrevBackups(schemaName, timestamp);
  }


  /**
   * Deletes the facts and index files of the given partitions, counting in hit the files found and
   * deleted and in miss those absent; both counters are atomic.
   */
  static class PartitionCompacter implements M_BackupPartitionCompacter {
    final String schemaName;
    final File backupDir;
    final AtomicLong hit = new AtomicLong();
    final AtomicLong miss = new AtomicLong();

    public PartitionCompacter(String schemaName, File backupDir) {
      this.schemaName = schemaName;
      this.backupDir = backupDir;
    }

    @Override
    public void compactPartitions(String timestamp, List<M_RestorePartition> partitions) {
      for (M_RestorePartition partition : partitions) {
        deletePartition(timestamp, partition);
      }
    }

    private void deletePartition(String timestamp, M_RestorePartition partition) {
      File factsDir;
      // The timestamp picks the folder: with backupDir named "T1", timestamp "T1" gives T1/facts,
      // while "T2" gives T1/activities/T2/facts.
      if (backupDir.getName().equals(timestamp)) {
        factsDir = new File(backupDir, "facts");
      } else {
        File activitiesDir = new File(backupDir, "activities");
        File activityDir = new File(activitiesDir, timestamp);
        factsDir = new File(activityDir, "facts");
      }

      int backupID = partition.getID();
      // A partition with ID 7 maps to 7.icc-facts and 7.icc-index; each file is checked and
      // counted on its own.
      deletePartitionFile(partition, new File(factsDir, backupID + ".icc-facts"));
      deletePartitionFile(partition, new File(factsDir, backupID + ".icc-index"));

      // The debug hook counts the partition even when neither of its files existed.
      if (M_BackupCompacter.debug_ != null) {
        M_BackupCompacter.debug_.registerDeletedPartition(partition.getKeyValue());
      }
    } // deletePartition

    private void deletePartitionFile(M_RestorePartition partition, File file) {
      // A missing file is only counted as a miss, with no log line.
      boolean exists = file.exists();
      if (!exists) {
        miss.incrementAndGet();
        return;
      }

      OlapLoggers.BACKUP.info("[backup] compacting partitions [" + schemaName + "] [" + partition.getCubeName() + "] [" + partition.getMeasureGroupNameF() + "] [" + partition.getKeyValue() + "] deleting file [" + file.getAbsolutePath() + "]");
      hit.incrementAndGet();
      file.delete();
    }
  } // PartitionCompacter

}
