/*
 * Holds the rows of a Discover answer with their row-set definition and writes them out as an XMLA
 * rowset. The inline XSD schema declares a root element of zero or more row entries, a uuid simple
 * type, an xmlDocument type and a row type built from each column of the definition. The data
 * section writes one row element per item, and each column emits its own value. The dmv flag
 * changes only the name of the response element. The SOAP header is written only for one caller
 * kind, and DISCOVER_XML_METADATA gets four extra namespace declarations.
 */
package rallemex.xmla.server.dorvefen.server.message.discover;

import rallemex.common.collection.CdCollections;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.server.dorvefen.rowset.IXmlaDiscoverRowColumn;
import rallemex.xmla.server.dorvefen.rowset.XmlaDiscoverRowSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;

import java.io.IOException;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaDiscoverResponse extends XmlaMdxResponse<XmlaDiscoverQuery> {
    /**
     * Its column list fixes the column order for both the schema and each data row.
     */
    private final XmlaDiscoverRowSet rowSetDef;
    /**
     * Written in list order. It is empty in the prepare path, which produces a schema-only
     * response.
     */
    private final List<? extends IXmlaDiscover> items;
    private final boolean dmv;

    public XmlaDiscoverResponse(
            @Nullable String sessionId,
            XmlaDiscoverQuery payload,
            XmlaDiscoverRowSet rowSetDef,
            List<? extends IXmlaDiscover> items) {
        super(sessionId, payload);
        this.rowSetDef = rowSetDef;
        this.items = items;

        this.dmv = false;
    }

    public XmlaDiscoverResponse(
            boolean dmv,
            @Nullable String sessionId,
            XmlaDiscoverQuery payload,
            XmlaDiscoverRowSet rowSetDef,
            List<? extends IXmlaDiscover> items) {
        super(sessionId, payload);
        this.rowSetDef = rowSetDef;
        this.items = items;

        // This constructor flags the response as dmv, so getXMLRequest names the element
        // ExecuteResponse.
        this.dmv = true;
    }

    @Nullable
    @Override
    public String getSessionId() {
        return sessionId;
    }

    @Override
    protected String getReturnType() {
        return "urn:schemas-microsoft-com:xml-analysis:rowset";
    }

    public List<? extends IXmlaDiscover> getItems() {
        return items;
    }

    @Override
    protected String getXMLRequest() {
        // Plain Discover answers use DiscoverResponse; dmv answers use ExecuteResponse.
        return !dmv ? "DiscoverResponse" : "ExecuteResponse";
    }

    @Override
    protected void emitSoapEnvelopeHeader(XmlaSerializer serializer) throws SAXException {
        // <SOAP-ENV:Header/>
        // <SOAP-ENV:Body>

        CdXmlaCaller caller = serializer.getXmlaCaller();
        // For every other caller, this override writes nothing, so the superclass header is
        // skipped.
        if (CdXmlaCaller.ic3.equals(caller)) {
            super.emitSoapEnvelopeHeader(serializer);
        }
    }

    @Override
    protected void doEmitRegularSoapEnvelopeBodyXMLNS(AttributesImpl attrs) {
        // Only the DISCOVER_XML_METADATA row set gets the ddl namespace prefixes; every other row
        // set gets no attributes from this override.
        if ("DISCOVER_XML_METADATA".equals(rowSetDef.getXmlaClazz().name())) {
            attrs.addAttribute(null, null, "xmlns:ddl300", "string", "http://schemas.microsoft.com/analysisservices/2011/engine/300");
            attrs.addAttribute(null, null, "xmlns:ddl400", "string", "http://schemas.microsoft.com/analysisservices/2012/engine/400");
            attrs.addAttribute(null, null, "xmlns:ddl600", "string", "http://schemas.microsoft.com/analysisservices/2013/engine/600");
            attrs.addAttribute(null, null, "xmlns:ddl900", "string", "http://schemas.microsoft.com/analysisservices/2019/engine/900");
        }
    }

    @Override
    protected void doEmitXmlaSchema(XmlaSerializer serializer) throws SAXException {
        // Starts and ends must stay paired in this nesting: schema, then element root,
        // complexType, sequence and element row, closed in reverse. Then come the uuid type, the
        // xmlDocument type and the row type, and schema closes last.
        AttributesImpl attrs = new AttributesImpl();

        attrs.addAttribute(null, null, "xmlns:sql", "string", "urn:schemas-microsoft-com:xml-sql");
        attrs.addAttribute(null, null, "targetNamespace", "string", "urn:schemas-microsoft-com:xml-analysis:rowset");
        attrs.addAttribute(null, null, "elementFormDefault", "string", "qualified");
        serializer.startElement(null, null, "xsd:schema", attrs);

        attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "name", "string", "root");
        serializer.startElement(null, null, "xsd:element", attrs);
        serializer.startElement(null, null, "xsd:complexType", null);

        attrs = new AttributesImpl();
        // Lets root hold any number of row elements, including none.
        attrs.addAttribute(null, null, "minOccurs", "string", "0");
        attrs.addAttribute(null, null, "maxOccurs", "string", "unbounded");
        serializer.startElement(null, null, "xsd:sequence", attrs);

        attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "name", "string", "row");
        attrs.addAttribute(null, null, "type", "string", "row");
        serializer.startElement(null, null, "xsd:element", attrs);
        serializer.endElement(null, null, "xsd:element");

        serializer.endElement(null, null, "xsd:sequence");
        serializer.endElement(null, null, "xsd:complexType");
        serializer.endElement(null, null, "xsd:element");

        // Declared as a sibling of root inside the schema, after root's element is fully closed.
        emitXmlUuid(serializer);

        attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "name", "string", "xmlDocument");
        // Its sequence holds a single xsd:any, so an element of this type may contain arbitrary
        // content.
        serializer.startElement(null, null, "xsd:complexType", attrs);

        serializer.startElement(null, null, "xsd:sequence", null);

        serializer.startElement(null, null, "xsd:any", null);
        serializer.endElement(null, null, "xsd:any");

        serializer.endElement(null, null, "xsd:sequence");

        serializer.endElement(null, null, "xsd:complexType");

        emitRowSchema(serializer);

        serializer.endElement(null, null, "xsd:schema");
    }

    private void emitXmlUuid(ContentHandler serializer) throws SAXException {
        AttributesImpl attrs;
        attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "name", "string", "uuid");
        serializer.startElement(null, null, "xsd:simpleType", attrs);

        attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "base", "string", "xsd:string");
        serializer.startElement(null, null, "xsd:restriction", attrs);

        attrs = new AttributesImpl();
        // Requires five dash-separated groups of 8, 4, 4, 4 and 12 letters or digits.
        attrs.addAttribute(null, null, "value", "string", "[0-9a-zA-Z]{8}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{4}-[0-9a-zA-Z]{12}");
        serializer.startElement(null, null, "xsd:pattern", attrs);
        serializer.endElement(null, null, "xsd:pattern");

        serializer.endElement(null, null, "xsd:restriction");

        serializer.endElement(null, null, "xsd:simpleType");
    }

    private void emitRowSchema(XmlaSerializer serializer) throws SAXException {
        AttributesImpl attrs;
        attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "name", "string", "row");

        // Every column receives this same first row when it emits its schema entry.
        IXmlaDiscover firstItem = CdCollections.first(items);

        serializer.startElement(null, null, "xsd:complexType", attrs);
        serializer.startElement(null, null, "xsd:sequence", null);

        // Schema entries follow the definition's column order, the same order doEmitXmlaData uses
        // for values.
        for (IXmlaDiscoverRowColumn column : rowSetDef.getList()) {
            column.emitXmlSchema(serializer, firstItem);
        }

        serializer.endElement(null, null, "xsd:sequence");
        serializer.endElement(null, null, "xsd:complexType");
    }

    @Override
    protected void doEmitXmlaData(XmlaSerializer serializer) throws SAXException, IOException {
        // <row>
        for (IXmlaDiscover item : items) {
            serializer.startElement(null, null, "row", null);

            // Columns
            for (IXmlaDiscoverRowColumn column : rowSetDef.getList()) {
                // Each column writes its own value for this item, so a row holds one entry per
                // defined column.
                column.emitData(serializer, item);
            }
            serializer.endElement(null, null, "row");
        }
        // </row>
    }
}
