package rallemex.xmla.model.annotation;

/**
 * Occurrence of a column element in the row schema.
 */
public enum XmlaAnCardinality {
    ONE,
    ZERO_OR_ONE,
    /**
     * ZERO_OR_ONE is the default of XmlaAnDef.cardinality, so no column shown here names it.
     */
    ZERO_OR_MANY
}
