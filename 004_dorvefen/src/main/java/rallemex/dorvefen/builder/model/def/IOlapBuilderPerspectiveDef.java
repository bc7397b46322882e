package rallemex.dorvefen.builder.model.def;

import rallemex.dorvefen.builder.OlapBuilderReferenceSolver;
import rallemex.dorvefen.olap.cube.OlapRegularCube;

import org.jetbrains.annotations.Nullable;

/**
 * A perspective: a named restricted view (MDX definition) on one cube.
 */
public interface IOlapBuilderPerspectiveDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    void setName(String name);

    @Nullable
    String getDescription();

    boolean isDefault();

    /**
     * Null when the perspective is not tied to a cube id.
     */
    @Nullable
    String getCubeId();

    /**
     * Null when no cube is set.
     */
    @Nullable
    IOlapBuilderCubeDef getCube();

    String getDefinition();

    /**
     * May return null even when a cube def is present.
     */
    @Nullable
    OlapRegularCube getOlapCube(rallemex.dorvefen.olap.component.naming.OlapNameContext nameContext, rallemex.dorvefen.olap.schema.OlapSchema schema);

    void solveReference(OlapBuilderReferenceSolver referenceSolver, @Nullable IOlapBuilderTabularDataDef dataView);
}
