package rallemex.dorvefen.builder.datasource.reader;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;

import java.util.Objects;

/**
 * Partition key known by its type and string value; two keys are equal when both match.
 */
public abstract class OlapBuilderAbstractTablePartitionKey implements IOlapBuilderTablePartitionKey {

    private final OlapBuilderInputType type;
    private final String strValue;

    protected OlapBuilderAbstractTablePartitionKey(OlapBuilderInputType type, String strValue) {
        this.type = type;
        this.strValue = strValue;
    }

    @Override
    public String getName() {
        return strValue;
    }

    @Override
    public String getStrValue() {
        return strValue;
    }

    @Override
    public OlapBuilderInputType getType() {
        return type;
    }

    @Override
    public Object asPartitionKeyObject() {
        // The conversion runs again on every call.
        return type.getTypeConverter().toJdbcForPartitionKey(strValue);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Accepts any partition key implementation, not only subclasses of this one.
        if (!(obj instanceof IOlapBuilderTablePartitionKey other)) {
            return false;
        }
        // The type is compared by identity. strValue must not be null, since it is called directly
        // here.
        return type == other.getType() && strValue.equals(other.getStrValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, strValue);
    }

    @Override
    public String toString() {
        return strValue;
    }
}
