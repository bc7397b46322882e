package rallemex.xmla.model.annotation;

/**
 * Whether a discover column can be used as a restriction: not at all, as a column that also
 * restricts, or only as a restriction (never written in the rows).
 */
public enum XmlaAnRestriction {
    NOT_RESTRICTABLE,
    /**
     * Every name listed in restrictionOrder points to a column that has this value.
     */
    RESTRICTABLE,
    RESTRICTION_ONLY
}
