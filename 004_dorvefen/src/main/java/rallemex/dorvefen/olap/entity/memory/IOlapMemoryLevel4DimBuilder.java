/*
 * Declares the build-time level operations. One looks up a member under an optional parent by key
 * value and name, with flags that choose whether key, name and parent are asserted. The other adds
 * an index entry from a parent, name, optional key, optional properties, value index and optional
 * cached member, and returns an int.
 */
package rallemex.dorvefen.olap.entity.memory;

import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberKey;
import rallemex.dorvefen.olap.entity.properties.OlapMemberPropertiesValues;

import org.jetbrains.annotations.Nullable;

public interface IOlapMemoryLevel4DimBuilder {

    OlapMember lookupMemberAndCheck(@Nullable OlapMember parent,
                                    Comparable keyValue,
                                    String name,
                                    boolean hasNameExpr,
                                    boolean assertKey,
                                    boolean assertName,
                                    boolean assertParent);

    int addIndex(OlapMember parent, String name, @Nullable OlapMemberKey rawKeyValue, @Nullable OlapMemberPropertiesValues propValues,
                 int valueIdx, @Nullable OlapMember cachedMember);
}
