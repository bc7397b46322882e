package rallemex.dorvefen.builder.type;

/**
 * Whether members with the same key must have the same property values.
 */
public enum MemberPropertyConsistencyCheckType {
    /**
     * ACTIVE checks that members sharing a key agree on their properties.
     */
    ACTIVE,
    NONE
}
