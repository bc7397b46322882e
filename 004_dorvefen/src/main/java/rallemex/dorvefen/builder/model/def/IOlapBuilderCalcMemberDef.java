package rallemex.dorvefen.builder.model.def;

/**
 * A calculated member defined in a schema.
 */
public interface IOlapBuilderCalcMemberDef extends IOlapBuilderNamedDef {

    /**
     * The expression is kept as plain text.
     */
    String getExpression();
}
