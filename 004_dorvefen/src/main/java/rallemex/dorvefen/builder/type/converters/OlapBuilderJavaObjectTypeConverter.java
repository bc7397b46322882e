package rallemex.dorvefen.builder.type.converters;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

/**
 * Values are kept as they come when comparable; other objects are kept by their toString form.
 */
public final class OlapBuilderJavaObjectTypeConverter extends BaseOlapInputTypeConverter<Comparable> {

    public OlapBuilderJavaObjectTypeConverter() {
        super(Comparable.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapComparableEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        // Partition keys pass through as the same string.
        return value;
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        return value.toString();
    }

    @Override
    public Comparable toJavaNativeValueInternally(String columnName, Object inputValue) {
        // Objects that are not comparable are stored as their toString form, so such values
        // compare as strings.
        return inputValue instanceof Comparable ? (Comparable) inputValue : inputValue.toString();
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        return CdMdxUtils.unescape(inputValue);
    }
}
