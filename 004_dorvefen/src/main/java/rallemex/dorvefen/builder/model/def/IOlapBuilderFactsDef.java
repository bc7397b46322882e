package rallemex.dorvefen.builder.model.def;

import java.util.List;

/**
 * Facts of a measure group of a cube.
 */
public interface IOlapBuilderFactsDef extends IOlapBuilderBaseFactsDef<IOlapBuilderCubeDef, IOlapBuilderFactsDef> {

    /**
     * The element type is fully qualified because it is not imported.
     */
    List<rallemex.dorvefen.builder.datasource.facts.OlapBuilderM2MDef> getM2mDefList();
}
