package rallemex.dorvefen.builder.type.converters;

import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapIntegerScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

public final class OlapBuilderIntegerTypeConverter extends OlapBuilderNumberTypeConverter<Integer> {

    public OlapBuilderIntegerTypeConverter() {
        super(Integer.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapIntegerScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    protected Integer fromNumber(Number value) {
        // Narrows without a range check: the Long 3000000000 gives -1294967296, and the Double 2.9
        // gives 2.
        return value.intValue();
    }

    @Override
    protected Integer fromString(String value) {
        // Integer.valueOf rejects "2.5" and out-of-range text; on the read path this becomes a
        // conversion error.
        return Integer.valueOf(value);
    }
}
