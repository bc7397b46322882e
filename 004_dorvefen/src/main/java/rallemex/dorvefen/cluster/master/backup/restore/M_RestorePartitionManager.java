package rallemex.dorvefen.cluster.master.backup.restore;

import rallemex.common.fs.CdVFileSystem;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.cluster.shared.backup.S_RestoreMode;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The partitions saved in a backup directory: those of the base backup (facts/) then those of
 * each activity (activities/&lt;timestamp&gt;/facts/, in timestamp order), each listed in the
 * partitions file of its facts directory, one tab-separated line per partition: cube, measure
 * group, name, id, key type ("-" for none) and key value.
 */
public class M_RestorePartitionManager {

    public static final String PARTITIONS_FILE = "partitions.txt";

    private final String schemaName;
    @Nullable
    private final S_RestoreMode restoreMode;
    private final File backupDir;

    public M_RestorePartitionManager(CdVFileSystem vfs, String schemaName, @Nullable S_RestoreMode restoreMode, File backupDir) {
        this.schemaName = schemaName;
        this.restoreMode = restoreMode;
        this.backupDir = backupDir;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public File getBackupDir() {
        return backupDir;
    }

    /**
     * The activities of the backup, oldest first.
     */
    public static List<String> listActivities(File backupDir) {
        // File.list returns null when the directory is missing or cannot be read, which gives no
        // activities rather than an error.
        String[] names = new File(backupDir, "activities").list();
        if (names == null) {
            return Collections.emptyList();
        }
        List<String> activities = new ArrayList<>(Arrays.asList(names));
        // Name order is taken as time order. getRestoringPartitions and M_BackupShrinker apply
        // activities in this order, so a later activity overrides an earlier one.
        Collections.sort(activities);
        return activities;
    }

    /**
     * The facts directory of the base backup (timestamp = the backup directory name) or of an
     * activity.
     */
    public static File getFactsDir(File backupDir, String timestamp) {
        // The base backup is recognised only by its timestamp being the backup directory's own
        // name. Any other value is looked up under activities/.
        if (backupDir.getName().equals(timestamp)) {
            return new File(backupDir, "facts");
        }
        return new File(new File(new File(backupDir, "activities"), timestamp), "facts");
    }

    public static List<M_RestorePartition> readPartitions(File factsDir) throws IOException {
        File file = new File(factsDir, PARTITIONS_FILE);
        // A facts directory without a partitions file holds no partitions; this is not an error.
        if (!file.exists()) {
            return Collections.emptyList();
        }
        List<M_RestorePartition> partitions = new ArrayList<>();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.isEmpty()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields, so a line whose key value is empty still
            // splits into six fields.
            String[] fields = line.split("\t", -1);
            // One malformed line fails the whole file. Empty lines are the only ones skipped.
            if (fields.length != 6) {
                throw new IOException("invalid backup partitions file [" + file.getAbsolutePath() + "] [" + line + "]");
            }
            // An unknown type name or a non-numeric id throws an unchecked exception from valueOf
            // or parseInt, not an IOException.
            OlapBuilderInputType keyInputType = "-".equals(fields[4]) ? null : OlapBuilderInputType.valueOf(fields[4]);
            partitions.add(new M_RestorePartition(fields[0], fields[1], fields[2], Integer.parseInt(fields[3]), keyInputType, fields[5]));
        }
        return partitions;
    }

    /**
     * The partitions to restore: for each measure group and key, the one saved last.
     */
    public List<M_RestorePartition> getRestoringPartitions() throws IOException {
        // Starts from the base backup's partitions. Each activity then replaces, in file order,
        // every earlier entry with the same measure group and key.
        List<M_RestorePartition> partitions = new ArrayList<>(readPartitions(getFactsDir(backupDir, backupDir.getName())));
        for (String activity : listActivities(backupDir)) {
            for (M_RestorePartition partition : readPartitions(getFactsDir(backupDir, activity))) {
                // Removing before adding leaves at most one entry per measure group and key. The
                // survivor moves to the end, so the list follows the order of last saving. A later
                // line of the same file also replaces an earlier one.
                partitions.removeIf(partition::isSamePartition);
                partitions.add(partition);
            }
        }
        return partitions;
    }
}
