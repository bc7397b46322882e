package rallemex.dorvefen.cluster.shared.backup;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;

/**
 * Backup directory helpers: timestamp names and the partition-history marker file.
 */
public abstract class S_BackupHelper {

    /**
     * Backup directories are named by their creation time in this format.
     */
    public static final String TIMESTAMP_FORMAT = "yyyyMMdd-HHmmss-SSS";

    /**
     * Present in a backup directory whose partitions keep their history (activities are not
     * compacted into the base facts).
     */
    private static final String PARTITION_HISTORY_FILE = "partition-history.txt";

    @Nullable
    public static Date getTimestamp(@Nullable String timestamp) {
        if (timestamp == null) {
            return null;
        }
        try {
            // A new SimpleDateFormat is made on each call because the class is not thread-safe. A
            // string that does not match the format gives null instead of an exception.
            return new SimpleDateFormat(TIMESTAMP_FORMAT).parse(timestamp);
        } catch (ParseException ex) {
            return null;
        }
    }

    public static boolean isBackupWithPartitionHistory(File backupDir) {
        // Only the presence of the marker file counts; it is written empty.
        return new File(backupDir, PARTITION_HISTORY_FILE).exists();
    }

    public static void setBackupWithPartitionHistory(File backupDir) throws IOException {
        writeFile(new File(backupDir, PARTITION_HISTORY_FILE), "");
    }

    public static void setBackupWithNoPartitionHistory(File backupDir) throws IOException {
        // A missing marker is not an error, so this can be called on any backup directory.
        Files.deleteIfExists(new File(backupDir, PARTITION_HISTORY_FILE).toPath());
    }

    public static void writeFile(File file, String content) throws IOException {
        // Creates the file or truncates an existing one.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
