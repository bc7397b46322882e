/*
 * Collects, per dimension, the members linked to each base member, then freezes them into arrays
 * for lookup. addLink groups links by the base member's dimension into a LinkHolder, which buffers
 * them in per-member lists. trimToSize turns every holder's buffer into an array indexed by the
 * base member's unique hierarchy member index, then drops the buffer. Calls must follow that
 * order: all addLink calls, then trimToSize, then lookups.
 */
package rallemex.dorvefen.builder;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import gnu.trove.THashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("ConstantConditions")
public class OlapBuilderBaseMemberToMemberMap {

    private final Map<OlapDimension, LinkHolder> map = new HashMap<>();

    public void addLink(OlapMember baseMember, OlapMember noBaseMember) {
        LinkHolder linkHolder = map.get(baseMember.getDimension());
        if (linkHolder == null) {
            linkHolder = new LinkHolder();
            map.put(baseMember.getDimension(), linkHolder);
        }
        linkHolder.addLink(baseMember, noBaseMember);
    }

    @Nullable
    public OlapMember[] lookupNoBaseMembers(OlapMember baseMember) {
        LinkHolder linkHolder = map.get(baseMember.getDimension());
        // Gives null for a dimension with no links. Otherwise it gives the frozen array slot,
        // which is null for a base member that never got a link.
        return linkHolder == null ? null : linkHolder.get(baseMember);
    }

    public void trimToSize() {
        for (LinkHolder linkHolder : map.values())
            linkHolder.onFinishAdding();
    }

    public void clear() {
        map.clear();
    }

    private static class LinkHolder {
        private THashMap<OlapMember, ArrayList<OlapMember>> baseMemberToMemberMap = new THashMap<>();
        private OlapMember[][] memberAsArray;

        public void addLink(OlapMember baseMember, OlapMember noBaseMember) {
            ArrayList<OlapMember> memberArrayList = baseMemberToMemberMap.get(baseMember);
            if (memberArrayList == null) {
                memberArrayList = new ArrayList<>();
                baseMemberToMemberMap.put(baseMember, memberArrayList);
            }
            memberArrayList.add(noBaseMember);
        }

        @Nullable
        public OlapMember[] get(OlapMember baseMember) {
            // Only onFinishAdding sets the buffer to null, so a lookup made before trimToSize
            // fails here.
            if (baseMemberToMemberMap != null)
                throw new CdShouldNotBeHereProgrammingException();

            if (memberAsArray == null)
                return null;

            return memberAsArray[baseMember.getUniqueHierarchyMemberIndex()];
        }

        public void onFinishAdding() {
            if (baseMemberToMemberMap != null && !baseMemberToMemberMap.isEmpty()) {
                OlapMember aBaseMember = baseMemberToMemberMap.keySet().iterator().next();
                // The array length comes from one arbitrary key's hierarchy. A current member
                // index of 9 gives 10 slots, 0..9, and every key's unique hierarchy member index
                // must fall in that range.
                memberAsArray = new OlapMember[aBaseMember.getHierarchy().getCurrentMemberIndex() + 1][];
                for (Map.Entry<OlapMember, ArrayList<OlapMember>> entry : baseMemberToMemberMap.entrySet()) {
                    ArrayList<OlapMember> memberArrayList = entry.getValue();
                    memberAsArray[entry.getKey().getUniqueHierarchyMemberIndex()] = memberArrayList.toArray(new OlapMember[memberArrayList.size()]);
                    entry.setValue(null); // so memberArrayList can be gc'ed if no other references exist.
                }
            }

            // Set to null even when no links were added, which leaves memberAsArray null so get
            // returns null. The buffer is gone after this, so addLink is not usable on this holder
            // afterwards.
            baseMemberToMemberMap = null;
        }

    }
}
