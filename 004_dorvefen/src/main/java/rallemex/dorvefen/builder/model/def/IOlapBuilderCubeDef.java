package rallemex.dorvefen.builder.model.def;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A cube: the dimensions used by its measure groups (facts) and its measures.
 */
public interface IOlapBuilderCubeDef extends IOlapBuilderNamedDef, IOlapBuilderValidationEnabled {

    String getId();

    /**
     * Null when the cube has no description.
     */
    @Nullable
    String getDescription();

    List<IOlapBuilderBaseFactsDef> getFacts();

    List<IOlapBuilderDimensionDef> getDimensions();

    /**
     * Calculated measures are listed apart from the facts.
     */
    List<IOlapBuilderCalcMemberDef> getCalcMeasures();
}
