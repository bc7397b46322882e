package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

/**
 * Width of the indexes that replace the values of a distinct-count column; the backup UUID is what
 * the backups store.
 */
public enum N_DistinctCountTransformKind {
    /**
     * The first number is the backup UUID, e.g. SHORT is stored as 1.
     */
    SHORT(1, OlapBuilderInputType.SHORT),
    INTEGER(2, OlapBuilderInputType.INTEGER),
    LONG(3, OlapBuilderInputType.LONG);

    /**
     * Persisted in backups: changing a value stops existing backups from being read.
     */
    private final int backupUUID;
    private final OlapBuilderInputType indexType;

    N_DistinctCountTransformKind(int backupUUID, OlapBuilderInputType indexType) {
        this.backupUUID = backupUUID;
        this.indexType = indexType;
    }

    public int getBackupUUID() {
        return backupUUID;
    }

    /**
     * Overloads Enum.valueOf(String) with a lookup by backup UUID. An unknown number throws
     * instead of returning null.
     */
    public static N_DistinctCountTransformKind valueOf(int backupUUID) {
        for (N_DistinctCountTransformKind kind : values()) {
            if (kind.backupUUID == backupUUID) {
                return kind;
            }
        }
        throw new RuntimeException("internal error: unexpected distinct-count transformation [" + backupUUID + "]");
    }

    /**
     * An empty column able to hold the indexes of this width.
     */
    public OlapScalarEntityFactColumn createColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id) {
        return indexType.createScalarEntityFactColumn(listFactory, id);
    }
}
