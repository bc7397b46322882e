package rallemex.dorvefen.builder.type;

import rallemex.dorvefen.pub.view.IOlapDataType;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.builder.type.converters.OlapBuilderBooleanTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderDateTimeTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderDateTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderDoubleTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderFloatTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderIntegerTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderJavaObjectTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderLongTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderShortTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderStringTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderUStringTypeConverter;
import rallemex.dorvefen.builder.type.converters.OlapBuilderUnknownTypeConverter;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.facts.column.columns.IOlapFactColumnId;
import rallemex.dorvefen.olap.facts.column.columns.OlapComparableEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.facts.column.list.IOlapFactListFactory;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * Type of a data column as read from a data source; each type owns the converter turning raw
 * values into its Java native value. In header definitions a type is written "&lt;NAME&gt;".
 */
public enum OlapBuilderInputType implements IOlapDataType {
    STRING(new OlapBuilderStringTypeConverter()),
    UPPERCASE_STRING(new OlapBuilderUStringTypeConverter()),
    INTEGER(new OlapBuilderIntegerTypeConverter()),
    SHORT(new OlapBuilderShortTypeConverter()),
    LONG(new OlapBuilderLongTypeConverter()),
    FLOAT(new OlapBuilderFloatTypeConverter()),
    DOUBLE(new OlapBuilderDoubleTypeConverter()),
    BOOLEAN(new OlapBuilderBooleanTypeConverter()),
    DATE(new OlapBuilderDateTypeConverter()),
    DATETIME(new OlapBuilderDateTimeTypeConverter()),
    JAVA_OBJECT(new OlapBuilderJavaObjectTypeConverter()),
    /**
     * Both DB type fallbacks convert through the unknown converter, and isString() treats both as
     * strings.
     */
    DB_TYPE_UNKNOWN(new OlapBuilderUnknownTypeConverter()),
    DB_TYPE_UNSUPPORTED(new OlapBuilderUnknownTypeConverter());

    private final IOlapBuilderInputTypeConverter<?> typeConverter;

    OlapBuilderInputType(IOlapBuilderInputTypeConverter<?> typeConverter) {
        this.typeConverter = typeConverter;
    }

    public IOlapBuilderInputTypeConverter getTypeConverter() {
        return typeConverter;
    }

    public String getName() {
        return name();
    }

    /**
     * Example: DATE gives "<DATE>", which is the form findByFullName matches.
     */
    public String getFullName() {
        return "<" + name() + ">";
    }

    public Class getJavaNativeValueType() {
        return typeConverter.getJavaNativeValueType();
    }

    @Nullable
    public Comparable toJavaNativeValue(String columnName, @Nullable Object inputValue) {
        return typeConverter.toJavaNativeValue(columnName, inputValue);
    }

    public boolean isString() {
        // Unknown and unsupported DB types count as strings, so they may also feed array fact
        // columns.
        return this == STRING || this == UPPERCASE_STRING || this == UPPERCASE_STRING || this == DB_TYPE_UNKNOWN || this == DB_TYPE_UNSUPPORTED;
    }

    public boolean isDateType() {
        return this == DATE || this == DATETIME;
    }

    public boolean isFloatDouble() {
        return this == FLOAT || this == DOUBLE;
    }

    public boolean isNumeric() {
        // BOOLEAN, DATE, DATETIME and JAVA_OBJECT are neither numeric nor string.
        return this == INTEGER || this == SHORT || this == LONG || isFloatDouble();
    }

    /**
     * Whether measures of this type may read array columns (one list of values per row).
     */
    public boolean supportsArrayFactColumn() {
        return isNumeric() || isString();
    }

    public OlapScalarEntityFactColumn createScalarEntityFactColumn(IOlapFactListFactory listFactory, @Nullable IOlapFactColumnId id) {
        return typeConverter.createScalarEntityFactColumn(listFactory, id, this);
    }

    /**
     * Array values (one list of values per row) are kept as comparables whatever the element type.
     */
    public OlapScalarEntityFactColumn createScalarEntityVectorFactColumn(IOlapFactListFactory listFactory, @Nullable IOlapFactColumnId id) {
        return new OlapComparableEntityFactColumn(listFactory, id, this);
    }

    /**
     * Boolean is checked first. Double and Float stay doubles, and every other Number is truncated
     * to long: BigDecimal 2.7 gives 2. java.time values and other objects become strings. A null
     * value reaches value.toString() and throws NullPointerException.
     */
    public OlapScalarEntity toScalarEntity(Comparable value) {
        if (value instanceof Boolean) {
            return OlapBooleanEntity.value((Boolean) value);
        } else if (value instanceof Double || value instanceof Float) {
            return new OlapNumericEntity(((Number) value).doubleValue());
        } else if (value instanceof Number) {
            return new OlapNumericEntity(((Number) value).longValue());
        } else if (value instanceof LocalDateTime) {
            return new OlapDateTimeEntity((LocalDateTime) value);
        } else if (value instanceof LocalDate) {
            return new OlapDateEntity((LocalDate) value);
        }
        return new OlapStringEntity(value.toString());
    }

    @Nullable
    public static OlapBuilderInputType findByFullName(String fullName) {
        for (OlapBuilderInputType type : values()) {
            // Case and surrounding spaces are ignored, so " <date> " finds DATE. A name that
            // matches no type gives null, and a null name throws NullPointerException.
            if (type.getFullName().equalsIgnoreCase(fullName.trim())) {
                return type;
            }
        }
        return null;
    }

    /**
     * The first type whose native Java type is the given class (or a super class of it); unknown
     * classes give JAVA_OBJECT.
     */
    public static OlapBuilderInputType findByJavaClass(Class<?> clazz) {
        // Exact boxed or primitive matches come first. After them, any other Number subclass
        // (BigDecimal, BigInteger, AtomicLong) falls to DOUBLE.
        if (clazz == Integer.class || clazz == int.class) {
            return INTEGER;
        } else if (clazz == Short.class || clazz == short.class) {
            return SHORT;
        } else if (clazz == Long.class || clazz == long.class) {
            return LONG;
        } else if (clazz == Float.class || clazz == float.class) {
            return FLOAT;
        } else if (clazz == Double.class || clazz == double.class || Number.class.isAssignableFrom(clazz)) {
            return DOUBLE;
        } else if (clazz == Boolean.class || clazz == boolean.class) {
            return BOOLEAN;
        } else if (LocalDateTime.class.isAssignableFrom(clazz) || java.time.LocalDateTime.class.isAssignableFrom(clazz) || java.util.Date.class.isAssignableFrom(clazz)) {
            return DATETIME;
        } else if (LocalDate.class.isAssignableFrom(clazz) || java.time.LocalDate.class.isAssignableFrom(clazz)) {
            return DATE;
        } else if (CharSequence.class.isAssignableFrom(clazz)) {
            return STRING;
        }
        return JAVA_OBJECT;
    }

    public static OlapBuilderInputType findByXmlaType(CdXmlaSchemaType xmlaType) {
        // Matched on the constant's name, so any XMLA type not listed below gives JAVA_OBJECT.
        // Decimal, numeric and currency values are read as DOUBLE.
        switch (xmlaType.name()) {
            case "DBTYPE_I1":
            case "DBTYPE_I2":
            case "DBTYPE_UI1":
            case "DBTYPE_UI2":
            case "DBTYPE_I4":
            case "DBTYPE_UI4":
                return INTEGER;
            case "DBTYPE_I8":
            case "DBTYPE_UI8":
                return LONG;
            case "DBTYPE_R4":
                return FLOAT;
            case "DBTYPE_R8":
            case "DBTYPE_DECIMAL":
            case "DBTYPE_NUMERIC":
            case "DBTYPE_CY":
                return DOUBLE;
            case "DBTYPE_BOOL":
                return BOOLEAN;
            case "DBTYPE_DBDATE":
                return DATE;
            case "DBTYPE_DATE":
            case "DBTYPE_DBTIMESTAMP":
                return DATETIME;
            case "DBTYPE_WSTR":
            case "DBTYPE_STR":
            case "DBTYPE_BSTR":
                return STRING;
            default:
                return JAVA_OBJECT;
        }
    }
}
