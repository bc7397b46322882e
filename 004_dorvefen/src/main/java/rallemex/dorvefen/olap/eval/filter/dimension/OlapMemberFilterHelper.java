package rallemex.dorvefen.olap.eval.filter.dimension;

import rallemex.dorvefen.olap.entity.member.OlapMember;

import org.jetbrains.annotations.Nullable;

/**
 * Null-tolerant access to member filters: no filter accepts every member.
 */
public abstract class OlapMemberFilterHelper {
    public static boolean isAccepting(@Nullable OlapMemberFilter filter, OlapMember member) {
        // A null filter means no restriction: every member is accepted.
        return filter == null || filter.isAccepting(member);
    }
}
