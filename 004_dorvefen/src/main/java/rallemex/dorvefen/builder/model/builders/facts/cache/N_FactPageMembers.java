/*
 * Collects the members for a fact page link, up to a size cap. A range from-to link gets a hash
 * set, so a member repeated by overlapping ranges is stored once; every other link keeps an
 * ordered list that keeps duplicates. Callers add with addMember and then walk the result with
 * forEachMember.
 */
package rallemex.dorvefen.builder.model.builders.facts.cache;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataViewLinksDef;
import rallemex.dorvefen.builder.model.def.OlapBuilderDataViewLinksType;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.function.Consumer;

public class N_FactPageMembers {
    public static final int MAX_SIZE = 8192;

    private final Collection<OlapMember> members;

    public N_FactPageMembers(IOlapBuilderDataViewLinksDef link) {
        boolean rangeFromTo = link.getType() == OlapBuilderDataViewLinksType.RANGE_FROM_TO;
        //In case of FROM-TO, list of member may contain duplicates (overlapping included)
        members = rangeFromTo ? new HashSet<>() : new ArrayList<>();
    }

    public boolean isValid() {
        return members.size() <= MAX_SIZE;
    }

    /**
     * The size check runs before the add, so adds are silently ignored once the size has passed
     * MAX_SIZE. Callers learn that the cap was hit through isValid. In a hash set, a repeated
     * member does not raise the size.
     */
    public void addMember(OlapMember member) {
        if (isValid()) {
            members.add(member);
        }
    }

    public void forEachMember(Consumer<OlapMember> action) {
        members.forEach(action);
    }
}
