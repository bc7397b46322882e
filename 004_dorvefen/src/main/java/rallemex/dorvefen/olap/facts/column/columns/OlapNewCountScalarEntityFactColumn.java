package rallemex.dorvefen.olap.facts.column.columns;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

/**
 * Column of the COUNT measures of the fact pages: whatever the input type, a row only records
 * whether its value was present.
 */
public class OlapNewCountScalarEntityFactColumn extends OlapCountScalarEntityFactColumn {

    /**
     * The name reported in errors and in toString when the id is null, so it marks counted
     * presence rather than stored values.
     */
    public OlapNewCountScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        super(listFactory, id, valueInputType);
    }

    @Override
    public String getFriendlyTypeName() {
        return "count (presence)";
    }
}
