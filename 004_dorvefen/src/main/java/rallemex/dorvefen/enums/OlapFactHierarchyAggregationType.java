package rallemex.dorvefen.enums;

import jakarta.xml.bind.annotation.XmlEnum;

/**
 * How facts attached to a member of a parent-child hierarchy aggregate.
 */
@XmlEnum
public enum OlapFactHierarchyAggregationType {

    /** The facts of a member and of its descendants are aggregated. */
    MEMBER_AND_DESCENDANTS,
    /** Only the facts attached to the member itself. */
    MEMBER_ONLY
}
