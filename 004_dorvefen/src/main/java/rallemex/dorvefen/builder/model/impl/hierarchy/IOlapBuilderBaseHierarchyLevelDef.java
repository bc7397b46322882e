package rallemex.dorvefen.builder.model.impl.hierarchy;

import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;

/**
 * What every kind of hierarchy level has in common (regular and time-wizard levels).
 */
public interface IOlapBuilderBaseHierarchyLevelDef extends IOlapBuilderNamedDef {

    void setName(String name);

    /**
     * An identifier separate from the name, which setName can change.
     */
    String getUUID();
}
