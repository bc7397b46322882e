package rallemex.dorvefen.builder.type;

/**
 * Which members a dimension lists: all members, or only those with facts.
 */
public enum MembersBehavior {
    /**
     * ALL_MEMBERS also lists members that have no facts at all.
     */
    ALL_MEMBERS,
    MEMBERS_WITH_FACTS
}
