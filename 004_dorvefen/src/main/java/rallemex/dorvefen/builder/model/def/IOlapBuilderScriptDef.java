package rallemex.dorvefen.builder.model.def;

/**
 * The MDX script of a schema (calculated members, sets, functions...).
 */
public interface IOlapBuilderScriptDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    /**
     * The whole script as one text.
     */
    String getContent();
}
