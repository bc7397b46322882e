/*
 * Housekeeper job that deletes one backup directory, logging start and completion; a runtime
 * exception during the deletion is logged as a warning and not rethrown.
 */
package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.dorvefen.housekeeper.M_HouseKeeperJob;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;

public class M_BackupDeleteBackupJob implements M_HouseKeeperJob {
  private final File dir;

  public M_BackupDeleteBackupJob(File dir) {
    this.dir = dir;
  }

  /**
   * Identifies the job by its absolute directory path when the housekeeper reports an error.
   */
  @Override
  public String getInfoForError() {
    return "[backup] delete [" + dir.getAbsolutePath() + "]";
  }

  @Override
  public void run() {
    OlapLoggers.BACKUP.info("[backup] deleting [" + dir.getAbsolutePath() + "] started");
    try {
      CdVFileSystemUtils.deleteQuietly(dir);
      OlapLoggers.BACKUP.info("[backup] deleting [" + dir.getAbsolutePath() + "] completed");
    } catch (RuntimeException ex) {
      OlapLoggers.BACKUP.warn("[backup] unexpected error while deleting [" + dir.getAbsolutePath() + "]", ex);
    }
  }
}
