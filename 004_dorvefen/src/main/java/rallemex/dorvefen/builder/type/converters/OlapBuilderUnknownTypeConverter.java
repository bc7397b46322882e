/*
 * Treats values as text in a modified-UTF-8 string fact column, with the same behaviour as the
 * plain string converter. Stored values and partition keys are the input's toString, the JDBC
 * partition value is the key text itself, and user text is only unescaped by CdMdxUtils.
 */
package rallemex.dorvefen.builder.type.converters;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapModifiedUtf8StringScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderUnknownTypeConverter extends BaseOlapInputTypeConverter<String> {

    public OlapBuilderUnknownTypeConverter() {
        super(String.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory,
                                                                   IOlapFactColumnId id,
                                                                   OlapBuilderInputType valueInputType) {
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
        // Never raises a conversion error; a null input throws NullPointerException.
        return inputValue.toString();
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        return CdMdxUtils.unescape(inputValue);
    }
}
