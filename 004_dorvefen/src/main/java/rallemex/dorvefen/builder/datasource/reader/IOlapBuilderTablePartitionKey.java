package rallemex.dorvefen.builder.datasource.reader;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;

/**
 * One partition of a partitioned table: the value of its partitioning column.
 */
public interface IOlapBuilderTablePartitionKey {

    /**
     * The name of the partition as shown to end users (the value as a string).
     */
    String getName();

    /**
     * The value as a string, as returned by the type converter (toStringForPartitionKey).
     */
    String getStrValue();

    /**
     * The type is part of the key's identity, and its converter turns the string value into the
     * object given to the data source.
     */
    OlapBuilderInputType getType();

    /**
     * The value as given to the data source when reading the partition (e.g. a JDBC parameter).
     */
    Object asPartitionKeyObject();
}
