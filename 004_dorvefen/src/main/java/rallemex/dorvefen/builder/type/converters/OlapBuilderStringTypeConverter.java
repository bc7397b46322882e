/*
 * Treats plain string column values as text stored in a modified-UTF-8 string fact column; every
 * conversion is the value's own text, unchanged. Only parseJavaNativeValue alters its input, by
 * passing it through CdMdxUtils.unescape.
 */
package rallemex.dorvefen.builder.type.converters;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapModifiedUtf8StringScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderStringTypeConverter extends BaseOlapInputTypeConverter<String> {

    public OlapBuilderStringTypeConverter() {
        super(String.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapModifiedUtf8StringScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        return value;
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        return value.toString();
    }

    @Override
    public String toJavaNativeValueInternally(String columnName, Object inputValue) {
        // Any object is accepted via toString, so no conversion error is raised; a null value
        // throws NullPointerException instead.
        return inputValue.toString();
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        return CdMdxUtils.unescape(inputValue);
    }
}
