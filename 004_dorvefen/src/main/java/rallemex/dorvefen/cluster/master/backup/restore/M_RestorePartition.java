package rallemex.dorvefen.cluster.master.backup.restore;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/**
 * A partition saved in a backup: its measure group, its key (none for a measure group without
 * partitioning) and the id naming its files.
 */
public class M_RestorePartition {
    private final String cubeName;
    private final String measureGroupNameF;
    private final String nameForStats;
    private final int id;
    @Nullable
    private final OlapBuilderInputType keyInputType;
    /**
     * For a level partition this is the partition index written as text, with no key type; for a
     * partition without key it is the value written in the partitions file.
     */
    private final String keyValue;

    public M_RestorePartition(String cubeName, String measureGroupNameF, String nameForStats, int id,
                              @Nullable OlapBuilderInputType keyInputType, String keyValue) {
        this.cubeName = cubeName;
        this.measureGroupNameF = measureGroupNameF;
        this.nameForStats = nameForStats;
        this.id = id;
        this.keyInputType = keyInputType;
        this.keyValue = keyValue;
    }

    public String getCubeName() {
        return cubeName;
    }

    public String getMeasureGroupNameF() {
        return measureGroupNameF;
    }

    public String getNameForStats() {
        return nameForStats;
    }

    public int getID() {
        return id;
    }

    @Nullable
    public OlapBuilderInputType getKeyInputType() {
        return keyInputType;
    }

    public String getKeyValue() {
        return keyValue;
    }

    /**
     * Two saved partitions of the same measure group and key hold the same rows: the later one
     * supersedes the earlier.
     */
    public boolean isSamePartition(M_RestorePartition other) {
        // Only cube, measure group and key value decide: the id, the name and the key type are not
        // compared. Objects.equals lets two null key values match each other.
        return cubeName.equals(other.cubeName) && measureGroupNameF.equals(other.measureGroupNameF)
                && Objects.equals(keyValue, other.keyValue);
    }

    @Override
    public String toString() {
        return cubeName + "." + measureGroupNameF + " [" + nameForStats + "/" + id + "]";
    }
}
