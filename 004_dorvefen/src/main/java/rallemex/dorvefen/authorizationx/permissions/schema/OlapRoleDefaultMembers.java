package rallemex.dorvefen.authorizationx.permissions.schema;

import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.Collections;
import java.util.List;

/**
 * The default members a role sees (its restrictions may change the default member of hierarchies).
 */
public class OlapRoleDefaultMembers {

    private final List<OlapMember> defaultMembers;

    /**
     * The unmodifiable list is a view, not a copy, so later changes to the list passed in still
     * show. A null list throws.
     */
    public OlapRoleDefaultMembers(List<OlapMember> defaultMembers) {
        this.defaultMembers = Collections.unmodifiableList(defaultMembers);
    }

    public List<OlapMember> getDefaultMembers() {
        return defaultMembers;
    }

    public boolean isEmpty() {
        return defaultMembers.isEmpty();
    }
}
