/*
 * Housekeeper job that disposes of a backup directory left by a failed backup. Without keepError
 * the whole directory is deleted. With keepError, an error.txt holding the message and optional
 * stacktrace is written first, and then the sub-directories are removed, so only plain files
 * remain. A runtime exception ends the run with a warning rather than propagating. Failures to
 * write the file or to empty the directory are each logged on their own, so emptying still runs
 * when the error file could not be written.
 */
package rallemex.dorvefen.cluster.master.backup.save;

import rallemex.common.fs.CdVFileSystem;
import rallemex.common.fs.CdVFileSystemUtils;
import rallemex.dorvefen.cluster.shared.backup.S_BackupHelper;
import rallemex.dorvefen.housekeeper.M_HouseKeeperJob;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.File;
import java.io.IOException;

import org.jetbrains.annotations.Nullable;

public class M_BackupCleanupBackupOnErrorJob implements M_HouseKeeperJob {
  private final CdVFileSystem vfs;
  private final File dir;
  private final boolean keepError;
  private final @Nullable String onErrorMessage;
  private final @Nullable String onErrorStacktrace;

  public M_BackupCleanupBackupOnErrorJob(CdVFileSystem vfs, File dir, boolean keepError, @Nullable String onErrorMessage, @Nullable String onErrorStacktrace) {
    this.vfs = vfs;
    this.dir = dir;
    this.keepError = keepError;
    this.onErrorMessage = onErrorMessage;
    this.onErrorStacktrace = onErrorStacktrace;
  }

  @Override
  public String getInfoForError() {
    return "[backup] cleanup [" + dir.getAbsolutePath() + "] [keep-error:" + keepError + "]";
  }

  @Override
  public void run() {
    OlapLoggers.BACKUP.info("[backup] deleting [keep-error:" + keepError + "] the backup directory (on error) [" + dir.getAbsolutePath() + "]");
    try {
      if (!keepError) {
        CdVFileSystemUtils.deleteQuietly(dir);
      } else {
        // The file must be written before emptying, because emptying spares plain files and so
        // leaves it in place.
        writeErrorFile();
        emptyDirectory(dir);
      }
      OlapLoggers.BACKUP.info("[backup] completed the deletion of the backup directory (on error) [" + dir.getAbsolutePath() + "]");
    } catch (RuntimeException ex) {
      OlapLoggers.BACKUP.warn("[backup] unexpected error while deleting the backup [" + dir.getAbsolutePath() + "]", ex);
    }
  }

  private void writeErrorFile() {
    try {
      // No file is written when the message is null, even if a stacktrace was supplied; with
      // message "m" and stacktrace "s" the content becomes "m\ns\n".
      if (onErrorMessage != null) {
        String content = onErrorMessage;
        if (onErrorStacktrace != null) {
          content += "\n" + onErrorStacktrace;
        }
        content += "\n";
        S_BackupHelper.writeFile(new File(dir, "error.txt"), content);
      }
    } catch (IOException ex) {
      OlapLoggers.BACKUP.warn("[backup] could not write the backup [" + dir.getAbsolutePath() + "] error file", ex);
    }
  }

  // Removes the sub-directories only; plain files (e.g. error.txt) are kept.
  private void emptyDirectory(File directory) {
    if (directory.isDirectory()) {
      try {
        // The filter accepts every path; the directory check inside the callback decides what gets
        // deleted.
        vfs.forEachFile(directory, path -> true,vPath -> {
          File file = vPath.path.toFile();
          if (file.isDirectory()) {
            vfs.delete(file);
          }
        });
      } catch (IOException ex) {
        OlapLoggers.BACKUP.warn("[backup] could not empty the backup directory " + dir.getAbsolutePath(), ex);
      }
    }
  }
}
