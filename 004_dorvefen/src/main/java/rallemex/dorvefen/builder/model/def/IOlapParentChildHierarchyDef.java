package rallemex.dorvefen.builder.model.def;

/**
 * A parent-child hierarchy defined in a schema.
 */
public interface IOlapParentChildHierarchyDef extends IOlapBuilderBaseParentChildHierarchyDef {

    /**
     * The only member declared here; the rest comes from the base interface.
     */
    void setAllMemberNameForDynHier(String allMemberName);
}
