/*
 * Describes the read side of an in-memory level on top of the build operations it extends. Callers
 * fetch a member's key, name, parent, property values and bitmap by int index, look members up by
 * key value or by name ignoring case, and walk all members through plain, stoppable or CdActionEx
 * actions. Further methods link members to attribute hierarchies and build level statistics. They
 * also take lifecycle calls that trim storage and signal that data processing or attribute
 * processing has finished.
 */
package rallemex.dorvefen.olap.entity.memory;

import rallemex.common.collection.CdAction;
import rallemex.common.collection.CdActionEx;
import rallemex.common.collection.CdActionStoppable;
import rallemex.common.collection.CdVisitor;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierKeyPart;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.schema.stats.OlapLevelStats;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

public interface IOlapMemoryLevelMember extends IOlapMemoryLevel4DimBuilder {

    OlapDimension getDimension();

    OlapHierarchy getHierarchy();

    OlapLevel getLevel();

    OlapMemberKey getKey(int idx);

    @Nullable
    OlapMember lookupMemberByKeyValue(Object keyValue);

    Comparable getSingleKeyValue(int idx);

    Object getKeyValueForCompare(Object keyValue);

    int naturalCompareWithKeyForCompare(int idx, Object keyValue);

    String getName(int idx);

    @Nullable
    OlapMember lookupMemberByNameIgnoreCase(String name);

    boolean nameEqualsIgnoreCase(int idx, String value);

    /**
     * This can report several members to the visitor, whereas lookupMemberByNameIgnoreCase returns
     * at most one, possibly null.
     */
    void forEachMatchingNameIgnoreCase(String name, CdVisitor<OlapMember> visitor);

    boolean isSamePropertyValue(int idx, OlapUserDefinedMemberProperty property, Object value);

    OlapScalarEntity getPropertyValue(int idx, @Nullable OlapMemberFilter lowestFilter, String propertyName);

    OlapBitmap getMemberBitmap(int idx);

    OlapMember getMember(int fastIndex);

    void forEachMember(CdAction<OlapMember> action);

    boolean forEachMemberStoppable(CdActionStoppable<OlapMember> action);

    void forEachMemberEx(CdActionEx<OlapMember> action);

    /**
     * The default methods below treat a null result as a key with no string part.
     */
    OlapBuilderInputType[] getKeyType();

    boolean isKeyType(Class<?> keyHandlerType);

    void forEachMatchingKeyValue(OlapEntityIdentifierKeyPart keyPart, CdVisitor<OlapMember> visitor);

    /**
     * The exception context may be null; the other overload matches on an identifier key part
     * instead of a raw key value.
     */
    void forEachMatchingKeyValue(@Nullable IOlapEvaluationExceptionContext exceptionContext, Object keyValue, CdVisitor<OlapMember> visitor);

    int getXmlaCardinality(OlapMemberFilter lowestFilter);

    boolean hasOneRelationWithBase(OlapHierarchy baseHierarchy);

    boolean hasUserDefinedProperty(String name);

    OlapMember getParent(int idx);

    OlapMember getMemberFromUniqueHierarchyIdx(int uniqueHierarchyOtherIdx);

    int addAttributeMember(int currentHierarchyFastIndex, OlapMember otherMember);

    @Nullable
    OlapMember getAttributeMember(int attributeFastIndex, OlapHierarchy attributeHierarchy);

    OlapHierarchy getAttributeHierarchy(String attributeName);

    OlapLevelStats createStats();

    OlapLevelStats createIncrLoadStats();

    void trimToSize(boolean trimMembers, boolean includeLowerAttributes);

    void onProcessingDataCompleted(OlapBuilderContext context);

    void onProcessAttributes();

    default boolean isStringKeyUpperCase() {
        // This is the exact inverse of hasStringInKey, so a null or all-numeric key type gives
        // true. Key types of one string and one int give false.
        return !this.hasStringInKey();
    }

    default boolean hasStringInKey() {
        // The array is read once so that the null check and the stream work on the same value.
        final OlapBuilderInputType[] keyType = this.getKeyType();
        // A null array gives false instead of a NullPointerException, and an empty array also
        // gives false because anyMatch on an empty stream is false.
        return keyType != null && Arrays.stream(keyType).anyMatch(OlapBuilderInputType::isString);
    }
}
