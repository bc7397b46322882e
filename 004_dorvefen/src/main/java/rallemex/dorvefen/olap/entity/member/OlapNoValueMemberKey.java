/*
 * Singleton key for members that carry no key value. It reports no types, an empty value array and
 * the empty scalar entity. It throws on calls that need a single value, a unique name or an
 * identifier. JSON and tidy-table output both delegate to the empty entity.
 */
package rallemex.dorvefen.olap.entity.member;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;

import org.jetbrains.annotations.Nullable;

public class OlapNoValueMemberKey extends OlapMemberKey<OlapNoValueMemberKey> {

    /**
     * The constructor is private, so this is the only instance, and compareTo relies on that
     * identity.
     */
    public static final OlapNoValueMemberKey INSTANCE    = new OlapNoValueMemberKey();
    public static final int                  ORDER_LAST  = 1;
    private static final Comparable[]        NO_VALUES   = new Comparable[0];

    private OlapNoValueMemberKey() {}

    @Override
    public @Nullable OlapBuilderInputType[] getTypes() {
        return null;
    }

    @Override
    public Comparable[] getValues() {
        return NO_VALUES;
    }

    @Override
    public Comparable getValue() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapScalarEntity asScalarEntity() {
        return OlapEmptyEntity.INSTANCE;
    }

    @Override
    public OlapScalarEntity asScalarEntity(int pos) {
        return OlapEmptyEntity.INSTANCE;
    }

    @Override
    public Object asJavaNativeValue() {
        // Returns the Integer 0 as the native value, not null.
        return 0;
    }

    @Override
    public boolean isEquals(String value) {
        return false;
    }

    @Override
    public boolean isEquals(String[] values) {
        return false;
    }

    @Override
    public void appendUniqueName(StringBuilder sb) {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public OlapEntityIdentifier asIdentifier() {
        throw new CdDoNotCallMeProgrammingException();
    }

    @Override
    public int compareTo(OlapMemberKey o) {
        if (this==o) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public JsonWriter write(JsonWriter writer) {
        final OlapScalarEntity entity = asScalarEntity();
        entity.write(writer);
        return writer;
    }

    @Override
    public @Nullable Object toTidyTableValue() {
        OlapScalarEntity<?> entity = asScalarEntity();
        return entity.toTidyTableValue();
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }

    @Override
    public int hashCode() {
        return 0;
    }

    @Override
    public String asStringForDrillthrough() {
        return "n/a";
    }

    @Override
    public String toString() {
        return "NO-KEY.";
    }

    /**
     * These flags identify this as the no-value key, so it is neither a single-value key nor a
     * value key.
     */
    @Override
    public boolean isNoValue() { return true; }
    @Override
    public boolean isSingleValue() { return false; }
    @Override
    public boolean isValueKey() { return false; }
    @Override
    public boolean isNoValueKey() { return true; }
    /**
     * Upper-casing has nothing to change, so the singleton itself is returned.
     */
    @Override
    public OlapMemberKey toUpperCase() { return this; }

}
