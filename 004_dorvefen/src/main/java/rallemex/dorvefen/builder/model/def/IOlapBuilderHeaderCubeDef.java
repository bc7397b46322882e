package rallemex.dorvefen.builder.model.def;

import java.util.List;

/**
 * A cube defined by the header of a data table (column annotations).
 */
public interface IOlapBuilderHeaderCubeDef extends IOlapBuilderCubeDef {

    /**
     * This cube lists its data sources itself.
     */
    List<IOlapBuilderDataSource> getDataSources();

}
