/*
 * Writes an XMLA result to a SAX-style XmlaSerializer, either as a flat row set or as a
 * multidimensional data set. For a data set, streamMDDataSet first writes the OlapInfo metadata
 * (cubes, axis hierarchies with their member properties, requested cell properties), then the axis
 * tuples, then the cell data. The axis and cell passes read values by position, matching the
 * property lists that were declared in OlapInfo. The doStreamCellProperty family of helpers turns
 * values into typed elements, and values of the error type into nested Error blocks.
 */
package rallemex.xmla.server.dorvefen.mddataset;

import rallemex.common.exception.CdErrorCode;
import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.dorvefen.exception.OlapException;
import rallemex.dorvefen.olap.entity.scalar.OlapErrorEntity;
import rallemex.xmla.model.mddataset.IXmlaAxis;
import rallemex.xmla.model.mddataset.IXmlaAxisInfo;
import rallemex.xmla.model.mddataset.IXmlaCell;
import rallemex.xmla.model.mddataset.IXmlaCellData;
import rallemex.xmla.model.mddataset.IXmlaCellInfo;
import rallemex.xmla.model.mddataset.IXmlaCellProperty;
import rallemex.xmla.model.mddataset.IXmlaCube;
import rallemex.xmla.model.mddataset.IXmlaDimensionProperty;
import rallemex.xmla.model.mddataset.IXmlaError;
import rallemex.xmla.model.mddataset.IXmlaHierarchyInfo;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.mddataset.IXmlaMember;
import rallemex.xmla.model.mddataset.IXmlaPropertyValue;
import rallemex.xmla.model.mddataset.IXmlaTuple;
import rallemex.xmla.model.mddataset.IXmlaTuples;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.rowset.IXmlaRowSetDataRow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaDataSetSerializer {
    /**
     * Each data row becomes a "row" element; each column's element name comes from the title row
     * at the same column position. The value then goes through doStreamCellProperty, so error
     * values in a row set produce Error blocks just as cells do.
     */
    public void streamRowSet(XmlaSerializer serializer, IXmlaRowSet result) throws SAXException {
        IXmlaRowSetDataRow titleRow = result.getTitle();
        for (IXmlaRowSetDataRow dataRow : result.getRows()) {
            serializer.startElement(null, null, "row", null);
            for (int colPos = 0; colPos < dataRow.size(); colPos++) {
                IXmlaPropertyValue rowCell = dataRow.get(colPos);
                String                            xmlElementName = titleRow.getXmlElementName(colPos);
                doStreamCellProperty(serializer, rowCell, xmlElementName);
            }
            serializer.endElement(null, null, "row");
        }
    }

    /**
     * The order is fixed: OlapInfo must be complete before Axes and CellData, because the schema
     * elements for member and cell properties are registered during the OlapInfo pass.
     */
    public void streamMDDataSet(XmlaSerializer serializer, IXmlaMDDataSet dataset) throws SAXException {
        serializer.startElement(null, null, "OlapInfo", null);
        doStreamCubeInfo(serializer, dataset);
        doStreamAxesInfo(serializer, dataset);
        doStreamCellInfo(serializer, dataset);
        serializer.endElement(null, null, "OlapInfo");
        doStreamAxes(serializer, dataset);
        doStreamCellData(serializer, dataset);
    }

    /**
     * Writes one Cube element per cube: its name, followed by last-data and last-schema update
     * elements that carry the same timestamp.
     */
    private static void doStreamCubeInfo(XmlaSerializer serializer, IXmlaMDDataSet dataset) throws SAXException {
        serializer.startElement(null, null, "CubeInfo", null);
        List<IXmlaCube> cubes = dataset.getOlapInfo().getCubeInfo().getCubes();
        for (IXmlaCube cube : cubes) {
            serializer.startElement(null, null, "Cube", null);
            serializer.startElement(null, null, "CubeName", null);
            String value = cube.getName();
            serializer.characters(value.toCharArray(), 0, value.length());
            serializer.endElement(null, null, "CubeName");
            // One attribute set holding a fixed namespace declaration is shared by both update
            // elements.
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute(null, null, "xmlns", "string", "http://schemas.microsoft.com/analysisservices/2003/engine");
            Date   when       = cube.getLastUpdate();
            // The date and time are formatted separately and joined with a literal "T" to give an
            // ISO-like local timestamp without a zone. SimpleDateFormat uses the JVM default time
            // zone.
            String lastUpdate = new SimpleDateFormat("yyyy-MM-dd").format(when) + "T" + new SimpleDateFormat("HH:mm:ss").format(when);
            serializer.startElement(null, null, "LastDataUpdate", attrs);
            serializer.characters(lastUpdate.toCharArray(), 0, lastUpdate.length());
            serializer.endElement(null, null, "LastDataUpdate");
            serializer.startElement(null, null, "LastSchemaUpdate", attrs);
            serializer.characters(lastUpdate.toCharArray(), 0, lastUpdate.length());
            serializer.endElement(null, null, "LastSchemaUpdate");
            serializer.endElement(null, null, "Cube");
        }
        serializer.endElement(null, null, "CubeInfo");
    }

    /**
     * Writes one AxisInfo per axis and one HierarchyInfo per hierarchy; each dimension property is
     * registered with the serializer as a schema element rather than written as text.
     */
    private static void doStreamAxesInfo(XmlaSerializer serializer, IXmlaMDDataSet dataset) throws SAXException {
        serializer.startElement(null, null, "AxesInfo", null);
        for (IXmlaAxisInfo axis : dataset.getOlapInfo().getAxesInfo().getAxisInfo()) {
            AttributesImpl axisAttrs = new AttributesImpl();
            axisAttrs.addAttribute(null, null, "name", "string", axis.getName());
            serializer.startElement(null, null, "AxisInfo", axisAttrs);
            for (IXmlaHierarchyInfo hierarchyInfo : axis.getHierarchyInfo()) {
                String hierarchyUniqueName = hierarchyInfo.getUniqueName();
                AttributesImpl hierarchyAttrs = new AttributesImpl();
                hierarchyAttrs.addAttribute(null, null, "name", "string", hierarchyUniqueName);
                serializer.startElement(null, null, "HierarchyInfo", hierarchyAttrs);
                for (IXmlaDimensionProperty property : hierarchyInfo.getProperties()) {
                    String xmlaName = property.getXmlaName();
                    CdXmlaSchemaType xmlaType = property.getXmlaType();
                    String xmlaScopedName = property.getXmlaScopedUniqueName();
                    String xmlaScopedNameX;
                    // A scoped name without "].[" is treated as unqualified and prefixed with the
                    // hierarchy name. For example, hierarchy "[Time].[Year]" and property "[KEY]"
                    // give "[Time].[Year].[KEY]". Names that are already qualified are kept as
                    // they are.
                    if (!xmlaScopedName.contains("].[")) {
                        xmlaScopedNameX = hierarchyInfo.getUniqueName() + "." + xmlaScopedName;
                    } else {
                        xmlaScopedNameX = xmlaScopedName;
                    }
                    // For this class, user-defined properties are registered with a null type and
                    // all others with their declared type; other implementations always pass their
                    // type.
                    if (property instanceof XmlaDimensionProperty) {
                        XmlaDimensionProperty xproperty = (XmlaDimensionProperty) property;
                        serializer.addXmlaSchemaElement(xmlaName, xmlaScopedNameX, xproperty.isUserDefined() ? null : xmlaType);
                    } else {
                        serializer.addXmlaSchemaElement(xmlaName, xmlaScopedNameX, xmlaType);
                    }
                }
                serializer.endElement(null, null, "HierarchyInfo");
            }
            serializer.endElement(null, null, "AxisInfo");
        }
        serializer.endElement(null, null, "AxesInfo");
    }

    /**
     * Registers one schema element per requested cell property, using the property's plain name
     * instead of a scoped name.
     */
    private static void doStreamCellInfo(XmlaSerializer serializer, IXmlaMDDataSet dataset) throws SAXException {
        serializer.startElement(null, null, "CellInfo", null);
        IXmlaCellInfo cellInfo = dataset.getOlapInfo().getCellInfo();
        List<? extends IXmlaCellProperty> properties = cellInfo.getCellProperties();
        for (IXmlaCellProperty cellProperty : properties) {
            serializer.addXmlaSchemaElement(cellProperty.getXmlaName(), cellProperty.getName(), cellProperty.getXmlaType());
        }
        serializer.endElement(null, null, "CellInfo");
    }

    private static void doStreamAxes(XmlaSerializer serializer, IXmlaMDDataSet dataset) throws SAXException {
        serializer.startElement(null, null, "Axes", null);
        for (IXmlaAxis axis : dataset.getAxes().getAxes()) {
            AttributesImpl axisAttrs = new AttributesImpl();
            axisAttrs.addAttribute(null, null, "name", "string", axis.getName());
            serializer.startElement(null, null, "Axis", axisAttrs);
            doStreamTuples(serializer, axis);
            serializer.endElement(null, null, "Axis");
        }
        serializer.endElement(null, null, "Axes");
    }

    /**
     * The Tuples element is always written; it is left empty when the axis reports no tuples.
     */
    private static void doStreamTuples(XmlaSerializer serializer, IXmlaAxis axis) throws SAXException {
        serializer.startElement(null, null, "Tuples", null);
        if (axis.hasTuples()) {
            IXmlaTuples axisTuples = axis.getTuples();
            for (IXmlaTuple tuple : axisTuples.getTuples()) {
                serializer.startElement(null, null, "Tuple", null);
                for (int idx = 0; idx < tuple.getMembers().size(); idx++) {
                    IXmlaMember member = tuple.getMembers().get(idx);
                    AttributesImpl memberAttrs = new AttributesImpl();
                    memberAttrs.addAttribute(null, null, "Hierarchy", "string", member.getHierarchyUniqueName());
                    serializer.startElement(null, null, "Member", memberAttrs);
                    // Member values are read by the same index as the properties, so each member's
                    // value list must have at least as many entries as its property list.
                    List<IXmlaDimensionProperty> memberProperties = member.getProperties();
                    for (int propertyIdx = 0; propertyIdx < memberProperties.size(); propertyIdx++) {
                        IXmlaDimensionProperty property = memberProperties.get(propertyIdx);
                        IXmlaPropertyValue value = member.getValues().get(propertyIdx);
                        if (!value.isMdxNull()) {
                            String name = property.getXmlaName();
                            String svalue = value.asString();
                            CdXmlaSchemaType xmlaType = property.getXmlaType();
                            // A non-string value of this property class is written directly:
                            // user-defined properties get an xsi:type attribute, and built-in ones
                            // get a bare element. String values and other property implementations
                            // go through addElement.
                            if (property instanceof XmlaDimensionProperty && !xmlaType.equals(CdXmlaSchemaType.DBTYPE_WSTR)) {
                                XmlaDimensionProperty xproperty = (XmlaDimensionProperty) property;
                                AttributesImpl attrs;
                                if (xproperty.isUserDefined()) {
                                    attrs = new AttributesImpl();
                                    attrs.addAttribute(null, null, "xsi:type", "string", XmlaSerializer.toXsdString(xmlaType));
                                } else {
                                    attrs = null;
                                }
                                serializer.startElement(null, null, name, attrs);
                                serializer.characters(svalue.toCharArray(), 0, svalue.length());
                                serializer.endElement(null, null, name);
                            } else {
                                serializer.addElement(name, svalue);
                            }
                        } else {
                            // MDX-null values are left out, except key properties, which get an
                            // empty element with xsi:nil="true" so the key slot still appears.
                            if (property.isKey()) {
                                String       name  = property.getXmlaName();
                                AttributesImpl attrs = new AttributesImpl();
                                attrs.addAttribute(null, null, "xsi:nil", "string", "true");
                                serializer.startElement(null, null, name, attrs);
                                serializer.endElement(null, null, name);
                            }
                        }
                    }
                    serializer.endElement(null, null, "Member");
                }
                serializer.endElement(null, null, "Tuple");
            }
        }
        serializer.endElement(null, null, "Tuples");
    }

    /**
     * CellData is always written. When the only requested property is the cell ordinal, no Cell
     * elements are emitted, because the ordinal alone would be the attribute. With an empty
     * property list, every cell counts as void, so CellData also stays empty.
     */
    private static void doStreamCellData(XmlaSerializer serializer, IXmlaMDDataSet dataset) throws SAXException {
        serializer.startElement(null, null, "CellData", null);
        IXmlaCellInfo cellInfo = dataset.getOlapInfo().getCellInfo();
        List<? extends IXmlaCellProperty> requestedProperties = cellInfo.getCellProperties();
        if (requestedProperties.size() != 1 || !requestedProperties.get(0).isCellOrdinal()) {
            doStreamCellDataX(serializer, dataset);
        }
        serializer.endElement(null, null, "CellData");
    }

    /**
     * Walks ordinals from 0 through maxOrdinal inclusive. Missing ordinals (null cells) are
     * skipped, which keeps the output sparse. The CellOrdinal attribute is taken from the cell
     * itself.
     */
    private static void doStreamCellDataX(XmlaSerializer serializer, IXmlaMDDataSet dataset) throws SAXException {
        IXmlaCellInfo cellInfo = dataset.getOlapInfo().getCellInfo();
        List<? extends IXmlaCellProperty> requestedProperties = cellInfo.getCellProperties();
        IXmlaCellData cellData  = dataset.getCellData();
        int              maxOrdinal = cellData.getMaxOrdinal();
        for (int ordinal = 0; ordinal <= maxOrdinal; ordinal++) {
            IXmlaCell cell = cellData.getCellByOrdinal(ordinal);
            if (cell != null) {
                AttributesImpl cellAttrs = new AttributesImpl();
                cellAttrs.addAttribute(null, null, "CellOrdinal", "string", String.valueOf(cell.getOrdinal()));
                // Cells where no requested property has a real value, and that carry no error, are
                // dropped entirely.
                if (!isVoidCell(requestedProperties, cell)) {
                    doStreamCell(serializer, cellAttrs, requestedProperties, cell);
                }
            }
        }
    }

    /**
     * Cell values are fetched by the property's index in the requested list, so the cell's value
     * positions must line up with that list, including the slot of the ordinal property.
     */
    private static void doStreamCell(XmlaSerializer serializer, AttributesImpl cellAttrs, List<? extends IXmlaCellProperty> properties, IXmlaCell cell) throws SAXException {
        serializer.startElement(null, null, "Cell", cellAttrs);
        for (int  idx = 0; idx < properties.size(); idx++) {
            IXmlaCellProperty property = properties.get(idx);
            if (!property.isCellOrdinal()) {
                // For a cell in error, Value and FormattedValue are replaced by the cell's Error
                // block; its other properties are still written normally.
                if (cell.isOnError() && (property.isValue() || property.isFormattedValue())) {
                    doStreamCellPropertyOnError(serializer, property.getXmlaName(), cell.getError());
                } else {
                    IXmlaPropertyValue value = cell.getPropertyValue(idx);
                    if (!value.isMdxNull()) {
                        doStreamCellProperty(serializer, value, property.getXmlaName());
                    }
                }
            } else {
                // Nothing to do
                // Property is set through Cell attribute
            }
        }
        serializer.endElement(null, null, "Cell");
    }

    /**
     * Any value whose type is DBTYPE_ERROR must be an OlapErrorEntity, because it is cast without
     * a check. Its exception is wrapped in an XmlaError before writing.
     */
    private static void doStreamCellProperty(XmlaSerializer serializer, IXmlaPropertyValue pValue, String elementName) throws SAXException {
        if (pValue.getXmlaType() != CdXmlaSchemaType.DBTYPE_ERROR) {
            doStreamCellPropertyOk(serializer, elementName, pValue);
        } else {
            OlapException error = ((OlapErrorEntity) pValue).error();
            doStreamCellPropertyOnError(serializer, elementName, new XmlaError(error));
        }
    }

    /**
     * DBTYPE_NULL and DBTYPE_EMPTY values produce no element at all. String values and values with
     * a null type get no xsi:type; every other type gets an xsi:type from toXsdString.
     */
    private static void doStreamCellPropertyOk(XmlaSerializer serializer, String elementName, IXmlaPropertyValue pValue) throws SAXException {
        CdXmlaSchemaType xtype = pValue.getXmlaType();
        if (xtype != CdXmlaSchemaType.DBTYPE_NULL && xtype != CdXmlaSchemaType.DBTYPE_EMPTY) {
            AttributesImpl valueAttrs = new AttributesImpl();
            if (xtype != null && xtype != CdXmlaSchemaType.DBTYPE_WSTR) {
                valueAttrs.addAttribute(null, null, "xsi:type", "string", XmlaSerializer.toXsdString(xtype));
            }
            String value = pValue.asString();
            serializer.startElement(null, null, elementName, valueAttrs);
            serializer.characters(value.toCharArray(), 0, value.length());
            serializer.endElement(null, null, elementName);
        }
    }

    /**
     * Wraps an Error block, holding ErrorCode and Description, inside the property's element. For
     * an XmlaError, the code is the numerical value of its CdErrorCode; otherwise getCode is used.
     * A null description is written as "not-available".
     */
    private static void doStreamCellPropertyOnError(XmlaSerializer serializer, String elementName, IXmlaError error) throws SAXException {
        serializer.startElement(null, null, elementName, null);
        serializer.startElement(null, null, "Error", null);
        String code;
        if (error instanceof XmlaError) {
            CdErrorCode errorCode = ((XmlaError) error).getErrorCode();
            code = "" + errorCode.getNumericalValue();
        } else {
            code = error.getCode();
        }
        String description = error.getDescription();
        serializer.addElement("ErrorCode", code);
        serializer.addElement("Description", description == null ? "not-available" : description);
        serializer.endElement(null, null, "Error");
        serializer.endElement(null, null, elementName);
    }

    /**
     * Returns false as soon as any non-ordinal property has a real value (not null, not MDX null,
     * and not of type NULL or EMPTY), or the cell is in error and the property is Value or
     * FormattedValue. For example, properties [CellOrdinal, Value] with an MDX-null value and no
     * error return true.
     */
    private static boolean isVoidCell(List<? extends IXmlaCellProperty> properties, IXmlaCell cell) {
        for (int  pos = 0; pos < properties.size(); pos++) {
            IXmlaCellProperty property = properties.get(pos);
            if (!property.isCellOrdinal()) {
                IXmlaPropertyValue value = cell.getPropertyValue(pos);
                if (                   value != null
                        &&  (!value.isMdxNull() && value.getXmlaType() != CdXmlaSchemaType.DBTYPE_NULL && value.getXmlaType() != CdXmlaSchemaType.DBTYPE_EMPTY)) {
                    return false;
                }
                if (cell.isOnError() && (property.isValue() || property.isFormattedValue())) {
                    return false;
                }
            }
        }
        return true;
    }
}
