package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.datasource.facts.OlapBuilderFacts;
import rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef;

import java.util.Set;

/**
 * Facts of a many-to-many relation: the bridge table linking a dimension to the facts of other measure groups.
 */
public interface IOlapBuilderManyToManyFactsDef extends IOlapBuilderBaseFactsDef<IOlapBuilderSchemaDef, IOlapBuilderManyToManyFactsDef> {

    String getId();

    boolean isNeeded();

    boolean deployAsCube();

    IOlapBuilderCubeDef getCubeDefinition();

    /**
     * The measure is looked up with a dimension def as the key.
     */
    IOlapBuilderMeasureDef getMeasureDef(IOlapBuilderDimensionDef key);

    Set<OlapBuilderM2MDef> getM2mMaps();

    /**
     * Records the link between facts and a many-to-many definition.
     */
    void setLinkToFacts(OlapBuilderFacts factDef, OlapBuilderM2MDef m2mDef);
}
