package rallemex.dorvefen.tidytable.drillthrough;

import rallemex.dorvefen.olap.entity.result.tidy.TidyTableClassID;
import rallemex.dorvefen.tidytable.TidyTableScalarEntityColumn;

/**
 * A column of the result of a drillthrough (its name is the column identifier).
 */
public class MdxDrillthroughTidyTableColumn extends TidyTableScalarEntityColumn {

    /**
     * The identifier becomes both the name and the caption of the column.
     */
    public MdxDrillthroughTidyTableColumn(String identifier) {
        super(TidyTableClassID.MDX_DRILLTHROUGH_TABLE, identifier);
    }
}
