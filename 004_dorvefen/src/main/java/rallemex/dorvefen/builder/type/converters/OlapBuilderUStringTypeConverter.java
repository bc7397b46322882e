/*
 * Treats values as upper-cased text stored in a modified-UTF-8 string fact column. Every path
 * upper-cases: the stored value, the partition key text, its JDBC form and parsed user text, so
 * "abc" and "ABC" become the same value.
 */
package rallemex.dorvefen.builder.type.converters;

import rallemex.common.mdx.CdMdxUtils;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapModifiedUtf8StringScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;

public final class OlapBuilderUStringTypeConverter extends BaseOlapInputTypeConverter<String> {

    public OlapBuilderUStringTypeConverter() {
        super(String.class);
    }

    @Override
    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, IOlapFactColumnId id, OlapBuilderInputType valueInputType) {
        return new OlapModifiedUtf8StringScalarEntityFactColumn(listFactory, id, valueInputType);
    }

    @Override
    public Object toJdbcForPartitionKey(String value) {
        // String.toUpperCase without an argument uses the JVM default locale, so results can
        // differ between locales.
        return value.toUpperCase();
    }

    @Override
    public String toStringForPartitionKey(Object value) {
        return value.toString().toUpperCase();
    }

    @Override
    public String toJavaNativeValueInternally(String columnName, Object inputValue) {
        return inputValue.toString().toUpperCase();
    }

    @Override
    @Nullable
    public Comparable parseJavaNativeValue(String inputValue) {
        // Upper-casing happens before unescaping, so characters produced by unescape keep their
        // case.
        return CdMdxUtils.unescape(inputValue.toUpperCase());
    }
}
