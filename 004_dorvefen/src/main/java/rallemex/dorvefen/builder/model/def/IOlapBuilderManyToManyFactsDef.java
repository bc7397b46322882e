package rallemex.dorvefen.builder.model.def;

/**
 * Facts of a many-to-many relation: the bridge table linking a dimension to the facts of other measure groups.
 */
public interface IOlapBuilderManyToManyFactsDef extends IOlapBuilderBaseFactsDef<IOlapBuilderSchemaDef, IOlapBuilderManyToManyFactsDef> {

    String getId();

    boolean isNeeded();

    boolean deployAsCube();

    IOlapBuilderCubeDef getCubeDefinition();

    IOlapBuilderMeasureDef getMeasureDef(IOlapBuilderDimensionDef key);
}
