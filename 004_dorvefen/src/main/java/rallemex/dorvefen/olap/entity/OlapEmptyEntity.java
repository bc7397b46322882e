/*
 * Represents the MDX empty (null) scalar as one shared instance. Every outward conversion reports
 * absence: the variable and tidy types are NULL, JSON output writes null, native and Google
 * visualization values are null, and the XMLA type is DBTYPE_EMPTY. In aggregation it acts as a
 * neutral seed: for the listed types it starts as itself, and when folded with a non-empty value
 * it restarts from that value.
 */
package rallemex.dorvefen.olap.entity;

import com.google.visualization.datasource.datatable.TableCell;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.gvi.json.serializer.JsonWriter;
import rallemex.common.lang.CdXmlaOptions;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.common.formatter.ExcelPoiFormatter;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.scalar.OlapAbstractScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntityTidyType;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFCellPropertyEvalContext;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.pub.olap.IOlapEmpty;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

public class OlapEmptyEntity extends OlapAbstractScalarEntity implements IOlapEmpty {

    public static final String FRIENDLY_NAME = "empty";
    /**
     * The private constructor keeps this the only instance, which the identity-based equals and
     * hashCode rely on.
     */
    public static final OlapEmptyEntity INSTANCE = new OlapEmptyEntity();
    private static final Object VALUE = "";

    /**
     * Computed once at class load and handed back by getOperatorIndex.
     */
    public static int operatorIndex = OlapScalarOperators.createIndex(OlapEmptyEntity.class);

    //<editor-fold desc="construction">
    private OlapEmptyEntity() {
    }
    //</editor-fold>

    //<editor-fold desc="overrides">
    @Override
    public OlapEntityVarType getVarType() {
        return OlapEntityVarType.NULL;
    }

    /**
     * Turns a flag into a scalar: true gives the shared empty, false gives the numeric 1, not a
     * zero or boolean.
     */
    public static OlapScalarEntity asEmpty(boolean isEmpty) {
        return isEmpty ? INSTANCE : new OlapNumericEntity(1L);
    }

    @Override
    public boolean isMdxNull() {
        return true;
    }

    @Override
    public String getFriendlyTypeName() {
        return FRIENDLY_NAME;
    }

    @Override
    public CdXmlaSchemaType getXmlaType(@Nullable CdXmlaOptions options) {
        return CdXmlaSchemaType.DBTYPE_EMPTY;
    }

    @Override
    public String asXmlaString() {
        return asString();
    }

    @Override
    public String asString() {
        return "";
    }

    @Override
    public Object asValue() {
        return VALUE;
    }

    @Override
    public Class getUnderlyingJavaNativeValueType() {
        return VALUE.getClass();
    }

    /**
     * Accepts only reference types, since a primitive target cannot hold the null that
     * doAsJavaNativeValue returns; Integer.class passes, int.class does not.
     */
    @Override
    public boolean doIsConvertibleToJavaType(Class target) {
        return !target.isPrimitive();
    }

    @Override
    @Nullable
    public Object doAsJavaNativeValue(Class expectedClazz) {
        return null;
    }

    /**
     * For these aggregation types an empty seed stays empty so a later non-empty value can replace
     * it through aggregate; other types use the superclass rule.
     */
    @Override
    public OlapScalarEntity asInitialValueFor(OlapMember[] members, OlapMember measure, OlapAggregationType aggregationType) {
        switch (aggregationType) {
            case SUM:
            case MIN:
            case MAX:
            case AVG_LEAVES:
            case OPEN_NO_EMPTY:
            case CLOSE_NO_EMPTY:
                return this;
            default:
                return super.asInitialValueFor(members, measure, aggregationType);
        }
    }

    /**
     * Empty folded with another MDX null returns that other entity; otherwise the result is the
     * other value's own initial value for the same aggregation, so empty folded with 5 yields
     * whatever 5 seeds for that type.
     */
    @Override
    public OlapScalarEntity aggregate(OlapMember[] members, OlapMember measure, OlapScalarEntity entity, OlapAggregationType aggregationType) {
        if (entity.isMdxNull()) {
            return entity; // empty with empty stays empty
        }
        return entity.asInitialValueFor(members, measure, aggregationType); // start from the other value
    }

    @Override
    public int getOperatorIndex() {
        return operatorIndex;
    }

    @Override
    public String javaFormat(GFCellPropertyEvalContext context, Locale locale, String pattern) {
        return null;
    }

    /**
     * The Excel cell format's null case decides how an absent value is shown.
     */
    @Override
    public String excelFormat(GFCellPropertyEvalContext context, Locale locale, String excelCellFormat) {
        return ExcelPoiFormatter.formatNull(excelCellFormat);
    }

    @Override
    @Nullable
    public TableCell gviTableCell() {
        return null;
    }

    @Override
    @Nullable
    public ValueType gviValueType() {
        return null;
    }

    @Override
    public JsonWriter write(JsonWriter writer) {
        return writer.writeNull();
    }

    @Override
    @Nullable
    public Object toTidyTableValue() {
        return null;
    }

    @Override
    public OlapScalarEntityTidyType toTidyTableValueType() {
        return OlapScalarEntityTidyType.NULL;
    }

    /**
     * Empty times zero stays empty rather than becoming a numeric zero, and isZero reports false
     * so empty is never treated as zero.
     */
    @Override
    public OlapScalarEntity multiplyByZero() {
        return this;
    }

    @Override
    public boolean isZero() {
        return false;
    }

    //<editor-fold desc="debug output">
    @Override
    public String toStringForDebugger() {
        return "NULL";
    }

    @Override
    public String toString() {
        return "EMPTY";
    }
    //</editor-fold>

    @Override
    public OlapScalarEntity asConstant() {
        return this;
    }

    /**
     * Identity suffices because only INSTANCE exists; hashCode matches by using the identity hash.
     */
    @Override
    public boolean equals(Object o) {
        return this == o;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }
    //</editor-fold>
}
