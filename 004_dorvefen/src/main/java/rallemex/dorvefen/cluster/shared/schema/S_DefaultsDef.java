package rallemex.dorvefen.cluster.shared.schema;

import rallemex.dorvefen.authorizationx.permissions.schema.OlapRoleDefaultMembers;
import rallemex.dorvefen.olap.entity.member.OlapMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

/**
 * The default members the permissions of a role put on the hierarchies a request does not name.
 */
public class S_DefaultsDef {

    private final List<S_MemberDef> members;

    private S_DefaultsDef(List<S_MemberDef> members) {
        this.members = members;
    }

    @Nullable
    public static S_DefaultsDef create(@Nullable OlapRoleDefaultMembers defaults) {
        if (defaults == null) {
            return null;
        }
        List<S_MemberDef> members = new ArrayList<>();
        for (OlapMember member : defaults.getDefaultMembers()) {
            S_MemberDef memberDef = new S_MemberDef(member);
            // Only defaults that restrict the facts sub-cube are kept.
            if (memberDef.isForFactsSubCube()) {
                members.add(memberDef);
            }
        }
        // Null both when there are no defaults and when none of them restricts the facts. A
        // created instance is therefore never empty.
        return members.isEmpty() ? null : new S_DefaultsDef(Collections.unmodifiableList(members));
    }

    public boolean isEmpty() {
        return members.isEmpty();
    }

    /**
     * The defaults of the hierarchies not in the given dimensionality.
     */
    public void forEach(S_TupleDimensionality except, Consumer<S_MemberDef> action) {
        for (S_MemberDef member : members) {
            // A hierarchy the request already names keeps its own member instead of the default.
            if (!except.isIn(member)) {
                action.accept(member);
            }
        }
    }

    @Override
    public String toString() {
        return members.toString();
    }
}
