package rallemex.dorvefen.builder.datasource.jdbc;

import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTablePartitionKey;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;

/**
 * Partition key rebuilt from a backup (its type and string value).
 */
public class OlapBuilderBackupTablePartitionKey extends OlapBuilderAbstractTablePartitionKey {

    /**
     * Only the type and the string value are restored, so the type decides how the string is read.
     */
    public OlapBuilderBackupTablePartitionKey(OlapBuilderInputType type, String strValue) {
        super(type, strValue);
    }
}
