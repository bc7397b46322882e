package rallemex.common.lang;

/**
 * The OLE DB types used by XMLA, with their numerical value and their XSD type.
 */
public enum CdXmlaSchemaType {
    /**
     * The numbers are the XMLA codes, with gaps (no 9, 13, 15): use getValue, never ordinal().
     */
    DBTYPE_EMPTY(0, null),
    DBTYPE_NULL(1, null),
    DBTYPE_I2(2, "xsd:short"),
    DBTYPE_I4(3, "xsd:int"),
    DBTYPE_R4(4, "xsd:float"),
    DBTYPE_R8(5, "xsd:double"),
    DBTYPE_CY(6, "xsd:decimal"),
    DBTYPE_DATE(7, "xsd:dateTime"),
    DBTYPE_BSTR(8, "xsd:string"),
    DBTYPE_ERROR(10, "xsd:string"),
    DBTYPE_BOOL(11, "xsd:boolean"),
    DBTYPE_VARIANT(12, null),
    DBTYPE_DECIMAL(14, "xsd:decimal"),
    DBTYPE_I1(16, "xsd:byte"),
    DBTYPE_UI1(17, "xsd:unsignedByte"),
    DBTYPE_UI2(18, "xsd:unsignedShort"),
    DBTYPE_UI4(19, "xsd:unsignedInt"),
    DBTYPE_I8(20, "xsd:long"),
    DBTYPE_UI8(21, "xsd:unsignedLong"),
    DBTYPE_STR(129, "xsd:string"),
    DBTYPE_WSTR(130, "xsd:string"),
    DBTYPE_NUMERIC(131, "xsd:decimal"),
    DBTYPE_DBDATE(133, "xsd:date"),
    DBTYPE_DBTIMESTAMP(135, "xsd:dateTime"),
    DBTYPE_HCHAPTER(136, null),
    DBTYPE_XML(141, "xsd:string");

    private final int value;
    private final String xsdType;

    CdXmlaSchemaType(final int value, final String xsdType) {
        this.value = value;
        this.xsdType = xsdType;
    }

    public int getValue() {
        return value;
    }

    /**
     * The XSD type (e.g. xsd:int), null for the types without one (empty, null, variant, chapter).
     */
    public String getXsdType() {
        return xsdType;
    }

    /**
     * Whether a Java value of that class can be written as this type (checked on the XMLA rowset declarations).
     */
    public boolean isCompatible(final Class<?> clazz) {
        switch (this) {
            case DBTYPE_WSTR: case DBTYPE_STR: case DBTYPE_BSTR: case DBTYPE_XML:
                // Text types accept strings and both enumeration kinds, CdAbstractEnum and Java
                // enums.
                return clazz == String.class || CdAbstractEnum.class.isAssignableFrom(clazz) || clazz.isEnum();
            case DBTYPE_BOOL:
                return clazz == boolean.class || clazz == Boolean.class;
            case DBTYPE_DATE: case DBTYPE_DBDATE: case DBTYPE_DBTIMESTAMP:
                // Any Date subclass, e.g. java.sql.Timestamp.
                return java.util.Date.class.isAssignableFrom(clazz);
            case DBTYPE_HCHAPTER:
                // Any List implementation.
                return java.util.List.class.isAssignableFrom(clazz);
            case DBTYPE_VARIANT: case DBTYPE_EMPTY: case DBTYPE_NULL: case DBTYPE_ERROR:
                // No class restriction for these types.
                return true;
            default:
                // Numeric types: primitives but boolean and char, Number subclasses, and both
                // abstract enumeration classes; CdAbstractBitmapEnum is accepted here but not for
                // the text types.
                return (clazz.isPrimitive() && clazz != boolean.class && clazz != char.class)
                        || Number.class.isAssignableFrom(clazz)
                        || CdAbstractEnum.class.isAssignableFrom(clazz) || CdAbstractBitmapEnum.class.isAssignableFrom(clazz);
        }
    }
}
