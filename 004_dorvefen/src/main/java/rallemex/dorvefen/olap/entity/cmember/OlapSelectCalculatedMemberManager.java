package rallemex.dorvefen.olap.entity.cmember;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.member.OlapCategoryMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.util.OlapCaseInsensitiveName;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

/**
 * The calculated members of a statement (WITH MEMBER), and its category members (WITH CATEGORY MEMBER)
 * known by their declared identifier or their unique name.
 */
public class OlapSelectCalculatedMemberManager extends OlapCalculatedMemberManager {
    /**
     * Keyed by the MDX form of the declared identifier, so a second declaration with the same form
     * replaces the first.
     */
    private final Map<String, OlapCategoryMember> categoryMembers = new ConcurrentHashMap<>();

    public void addCategoryMember(OlapEntityIdentifier id, OlapCategoryMember member) {
        categoryMembers.put(id.asMdxString(), member);
    }

    @Override
    @Nullable
    public OlapMember lookupCalculatedMember(OlapNameContext nameContext, OlapEntityIdentifier identifier) {
        // Calculated members take precedence over category members with the same identifier.
        OlapMember member = super.lookupCalculatedMember(nameContext, identifier);
        if (member != null) {
            return member;
        }
        String mdx = identifier.asMdxString();
        // Next come the declared identifiers, compared ignoring case; the map is scanned because
        // its keys keep their original case.
        for (Map.Entry<String, OlapCategoryMember> entry : categoryMembers.entrySet()) {
            if (OlapCaseInsensitiveName.equals(mdx, entry.getKey())) {
                return entry.getValue();
            }
        }
        // Last, the category members' own names and unique names are tried, as for the calculated
        // members.
        return lookup(new ArrayList<>(categoryMembers.values()), nameContext, identifier);
    }
}
