package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

@XmlEnum
public enum OlapPartitioningType {

    /** Facts are not partitioned. */
    NONE,
    /** Partitions follow the values of a data table column. */
    DATA_TABLE_DEFINED,
    /** Partitions follow the members of an OLAP level. */
    OLAP_LEVEL_DEFINED;

    /**
     * True for both defined kinds; only NONE leaves facts unpartitioned.
     */
    public boolean isPartitioning() {
        return this != NONE;
    }
}
