/*
 * Acts as one extra column that writes the properties carried by a member row, whose set of
 * properties can vary from row to row. Its constant name, its Integer.MAX_VALUE position and its
 * non-restrictable status place it after every fixed column and keep it out of restrictions. Both
 * schema and data output act only on IXmlaMDSchemaMember items that have properties. Both skip
 * properties that are invalid or share a name with a fixed column of the owning row set, and both
 * walk the list of definitions in order.
 */
package rallemex.xmla.server.dorvefen.rowset;

import rallemex.xmla.model.annotation.XmlaAnCardinality;
import rallemex.xmla.model.annotation.XmlaAnDefs;
import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.discover.IXmlaMDSchemaMember;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberProperties;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberProperty;
import rallemex.xmla.model.discover.bean.XmlaMDSchemaMemberPropertyValue;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.types.XmlaHChapterElement;

import java.lang.reflect.Method;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public class XmlaDiscoverRowSetMultipleColumn implements IXmlaDiscoverRowSetColumn {
    /**
     * The row set this column belongs to, used only to look up fixed column names.
     */
    private final XmlaDiscoverRowSet owner;
    private final XmlaAnDefs column;
    private final Method javaMethod;

    public XmlaDiscoverRowSetMultipleColumn(XmlaDiscoverRowSet owner, XmlaAnDefs column, Method javaMethod) {
        super();
        this.owner = owner;
        this.column = column;
        this.javaMethod = javaMethod;
    }

    @Override
    public String getName() {
        //this a fake column, not used directly
        return "XmlaDiscoverRowSetMultipleColumn";
    }

    @Override
    public int getPosition() {
        // The maximum position, so onFinish sorts this column after every fixed column.
        return Integer.MAX_VALUE;
    }

    @Override
    public void checkConsistency() {
        //nothing to do
    }

    @Override
    public boolean isNotRestrictable() {
        return true;
    }

    @Override
    public boolean restrictionMatches(IXmlaDiscover row, String restrictionValue) {
        //properties cannot restrict
        return false;
    }

    @Override
    public boolean isTrue(IXmlaDiscover row) {
        // Always true, so this column never makes a row count as false.
        return true;
    }

    @Nullable
    @Override
    public XmlaHChapterElement getRestrictionChapter() {
        //nothing to do
        return null;
    }

    @Override
    public void emitXmlSchema(XmlaSerializer serializer, @Nullable IXmlaDiscover item) throws SAXException {

        // The schema comes from the given item alone, and any other item type or a null item adds
        // nothing. Each kept property becomes an optional element (ZERO_OR_ONE) of its own
        // declared type.
        if (item instanceof IXmlaMDSchemaMember) {

            IXmlaMDSchemaMember member = (IXmlaMDSchemaMember) item;
            XmlaMDSchemaMemberProperties properties = member.getProperties();
            if (properties == null) {
                return;
            }

            List<XmlaMDSchemaMemberProperty> propertyDefinitions = properties.getProperties();

            for (XmlaMDSchemaMemberProperty definition : propertyDefinitions) {

                if (isInvalidProperty(definition)) {
                    continue;
                }

                serializer.addXmlaSchemaElement("xsd:element", definition.getName(), definition.getType(), XmlaAnCardinality.ZERO_OR_ONE, true);

            }

        }

    }

    @Override
    public void emitData(XmlaSerializer serializer, IXmlaDiscover item) throws SAXException {

        if (item instanceof IXmlaMDSchemaMember) {

            IXmlaMDSchemaMember member = (IXmlaMDSchemaMember) item;
            XmlaMDSchemaMemberProperties properties = member.getProperties();
            if (properties == null) {
                return;
            }

            List<XmlaMDSchemaMemberProperty> propertyDefinitions = properties.getProperties();
            List<XmlaMDSchemaMemberPropertyValue> propertyValues = properties.getValues();

            // Definitions and values are parallel lists matched by index. The values list must be
            // at least as long as the definitions list, or get throws.
            for (int ii = 0; ii < propertyDefinitions.size(); ii++) {

                XmlaMDSchemaMemberProperty definition = propertyDefinitions.get(ii);
                if (isInvalidProperty(definition)) {
                    continue;
                }
                String tag = definition.getName();

                XmlaMDSchemaMemberPropertyValue value = propertyValues.get(ii);
                // A missing value or an MDX null leaves the element out entirely.
                if (value == null || value.isMdxNull()) {
                    continue;
                }

                serializer.startElement(null, null, tag, null);
                {
                    char[] xvalue = value.asString().toCharArray();
                    serializer.characters(xvalue, 0, xvalue.length);
                }
                serializer.endElement(null, null, tag);

            }

        }
    }

    /**
     * A property is skipped when it is not marked valid or when a fixed column of the owner
     * already uses its name.
     */
    private boolean isInvalidProperty(XmlaMDSchemaMemberProperty definition) {
        return !definition.isValid()
                || owner.getColumnByName(definition.getName()) != null;
    }

}
