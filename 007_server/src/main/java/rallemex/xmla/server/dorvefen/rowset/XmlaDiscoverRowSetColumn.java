/*
 * Binds one annotated getter of a discover interface to one row-set column, taking the column's
 * name, type, position, cardinality, restriction mode and chapter names from the annotation. The
 * factory calls checkConsistency once during the build. After that, emitXmlSchema writes the
 * schema and emitData writes each row, and the value comes from invoking the getter reflectively.
 * Values are turned into text by XmlaTypeConverter for the declared type, while list values of
 * chapter type and XML strings take separate paths. restrictionMatches and isTrue reuse the same
 * getter call to test rows.
 */
package rallemex.xmla.server.dorvefen.rowset;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.xmla.model.annotation.XmlaAnDef;
import rallemex.xmla.model.annotation.XmlaAnRestriction;
import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.types.XmlaHChapterElement;
import rallemex.xmla.model.types.XmlaTypeConverter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

class XmlaDiscoverRowSetColumn implements IXmlaDiscoverRowSetColumn {
    /**
     * The annotation on the getter; each descriptive property of the column is read from it on
     * every call.
     */
    private final XmlaAnDef column;
    private final Method javaMethod;

    protected XmlaDiscoverRowSetColumn(XmlaAnDef column, Method javaMethod) {
        super();
        this.column = column;
        this.javaMethod = javaMethod;
    }

    @Override
    public String getName() {
        return column.name();
    }

    public CdXmlaSchemaType getType() {
        return column.type();
    }

    @Override
    public int getPosition() {
        return column.pos();
    }

    @Override
    public void emitXmlSchema(XmlaSerializer serializer, IXmlaDiscover first) throws SAXException {

        // Columns marked RESTRICTION_ONLY add nothing to the schema.
        if (column.restriction() == XmlaAnRestriction.RESTRICTION_ONLY) {
            return;
        }

        // A chapter column becomes an optional, repeatable element (minOccurs 0, maxOccurs
        // unbounded) whose complex type holds one DBTYPE_WSTR child per chapter name; for example,
        // chapter names {Name, Type} give two string children.
        if (getType() == CdXmlaSchemaType.DBTYPE_HCHAPTER) {

            AttributesImpl attrs = new AttributesImpl();

            attrs.addAttribute(null, null, "sql:field", "string", getName());
            attrs.addAttribute(null, null, "name", "string", getName());
            attrs.addAttribute(null, null, "minOccurs", "string", "0");
            attrs.addAttribute(null, null, "maxOccurs", "string", "unbounded");
            serializer.startElement(null, null, "xsd:element", attrs);
            {
                serializer.startElement(null, null, "xsd:complexType", null);
                {
                    serializer.startElement(null, null, "xsd:sequence", null);
                    {
                        for (String names : column.chapter()) {

                            serializer.addXmlaSchemaElement("xsd:element", names, CdXmlaSchemaType.DBTYPE_WSTR, column.cardinality(), true);
                        }
                    }
                    serializer.endElement(null, null, "xsd:sequence");
                }
                serializer.endElement(null, null, "xsd:complexType");
            }
            serializer.endElement(null, null, "xsd:element");
        } else {

            serializer.addXmlaSchemaElement("xsd:element", getName(), getType(), column.cardinality(), true);
        }
    }

    @Override
    public void emitData(XmlaSerializer serializer, IXmlaDiscover xmlaDiscover) throws SAXException, IOException {

        Object value = getValue(xmlaDiscover);
        // A null value, including the one returned for a null row, writes no element at all for
        // this column.
        if (value == null) {

        } else if (getType() == CdXmlaSchemaType.DBTYPE_HCHAPTER && (value instanceof List)) {
            emitHChapterObject(serializer, value);
        } else if (getType() == CdXmlaSchemaType.DBTYPE_XML) {
            emitXmlObject(serializer, value);
        } else {

            emitSimpleObject(serializer, value);
        }
    }

    private void emitXmlObject(XmlaSerializer serializer, Object value) throws SAXException, IOException {

        // The value is cast to String and written as raw XML, so a value that is not a String
        // raises ClassCastException.
        serializer.addRawXml((String) value);
    }

    private void emitHChapterObject(XmlaSerializer serializer, Object value) throws SAXException {

        List list = (List) value;

        // Each list entry must be an XmlaHChapterElement, and each one produces an element named
        // after the column, with Name and Type children.
        for (Object o : list) {
            serializer.startElement(null, null, getName(), null);
            {
                XmlaHChapterElement element = (XmlaHChapterElement) o;
                serializer.addElement("Name", element.getName());
                serializer.addElement("Type", element.getType());
            }
            serializer.endElement(null, null, getName());
        }
    }

    private void emitSimpleObject(XmlaSerializer serializer, Object value) throws SAXException {
        String valueAsString = convertValueToString(value);

        serializer.startElement(null, null, getName(), null);
        {
            // When the converter returns null, the element is still written, only empty.
            if (valueAsString != null) {
                char[] xvalue = valueAsString.toCharArray();
                serializer.characters(xvalue, 0, xvalue.length);
            }
        }
        serializer.endElement(null, null, getName());
    }

    @Nullable
    private String convertValueToString(@Nullable Object value) {
        String valueAsString = null;
        if (value != null) {
            valueAsString = XmlaTypeConverter.toString(column.type(), value);
        }
        return valueAsString;
    }

    @Override
    public void checkConsistency() {

        // Each rule below throws during the build. The getter must return a value, take no
        // arguments and return a type that the declared schema type accepts, and a chapter column
        // must list at least one chapter name.
        Class<?> returnType = javaMethod.getReturnType();

        if (returnType == void.class) {
            throw new CdRuntimeException("method [" + javaMethod.toGenericString() + "] : cannot be void");
        }
        if (javaMethod.getGenericParameterTypes().length != 0) {
            throw new CdRuntimeException("method [" + javaMethod.toGenericString() + "] : cannot have parameters");
        }

        if (!column.type().isCompatible(returnType)) {
            throw new CdRuntimeException("method [" + javaMethod.toGenericString() + "] has an incompatibility between [" + column.type() + "] and [" + returnType + "] types ");
        }

        if (column.type() == CdXmlaSchemaType.DBTYPE_HCHAPTER) {
            String[] chapter = column.chapter();
            if (chapter.length == 0) {
                throw new CdRuntimeException("method [" + javaMethod.toGenericString() + "] defines a DBTYPE_HCHAPTER [" + column.type() + "] and not column is defined");
            }
        }
    }

    @Nullable
    private Object getValue(IXmlaDiscover object) {
        try {
            // A null row yields null, so emitData writes nothing for it and isTrue returns false.
            if (object == null) {
                return null;
            }
            return javaMethod.invoke(object);

        } catch (IllegalAccessException | InvocationTargetException ex) {
            // InvocationTargetException carries whatever the getter itself threw; both exception
            // types are wrapped with the row's class name.
            throw new CdRuntimeException(ex, "Discover error for [" + object.getClass().getSimpleName() + "]");

        }
    }

    @Override
    public boolean isNotRestrictable() {
        return column.restriction() == XmlaAnRestriction.NOT_RESTRICTABLE;
    }

    @Nullable
    @Override
    public XmlaHChapterElement getRestrictionChapter() {
        // Any mode other than NOT_RESTRICTABLE, RESTRICTION_ONLY included, is described by the
        // column name and its XSD type.
        if (column.restriction() != XmlaAnRestriction.NOT_RESTRICTABLE) {
            return new XmlaHChapterElement(getName(), XmlaSerializer.toXsdString(getType()));
        }

        return null;
    }

    @Override
    public boolean restrictionMatches(IXmlaDiscover row, String restrictionValue) {
        if (column.restriction() == XmlaAnRestriction.RESTRICTION_ONLY) {
            return false;
        }

        // An empty restriction value always answers false, and so does a RESTRICTION_ONLY column.
        if (restrictionValue.length() == 0) {
            return false;
        }

        Object value = getValue(row);
        String valueAsString = convertValueToString(value);

        // Returns true when the row's text differs from the restriction value. For example,
        // restriction Sales against a row value of Sales gives false, and against HR gives true. A
        // null value converts to null, which never equals the restriction, so it gives true.
        return !restrictionValue.equals(valueAsString);
    }

    @Override
    public boolean isTrue(IXmlaDiscover row) {
        if (column.restriction() == XmlaAnRestriction.RESTRICTION_ONLY) {
            return false;
        }

        Object value = getValue(row);

        // Truth is judged by type: a Boolean as it is, a number when it is not zero (0.0 is false,
        // 2 is true), a string when it is not empty. Null and every other type are false.
        if (value instanceof Boolean valueB) {
            return valueB;
        } else if (value instanceof Number valueN) {
            return valueN.doubleValue() != 0;
        } else if (value instanceof String valueS) {
            return !valueS.isEmpty();
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return column.name();
    }

}
