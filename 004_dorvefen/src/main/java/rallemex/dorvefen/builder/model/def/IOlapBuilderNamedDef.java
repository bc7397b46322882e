package rallemex.dorvefen.builder.model.def;

/**
 * A definition known by its name.
 */
public interface IOlapBuilderNamedDef {

    /**
     * The name by which the definition is known.
     */
    String getName();
}
