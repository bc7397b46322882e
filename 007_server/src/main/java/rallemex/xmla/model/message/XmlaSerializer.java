package rallemex.xmla.model.message;

import rallemex.common.lang.CdXmlaSchemaType;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.xmla.model.annotation.XmlaAnCardinality;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * SAX serializer of the XMLA responses, with helpers for the XMLA schema elements and raw XML
 * fragments (cached results, fixed schemas).
 */
public class XmlaSerializer extends XMLSerializer {
    private final CdXmlaCaller caller;
    @Nullable
    private final OutputStream out;
    private final PrintWriter writer;

    /**
     * out may be null; only asOutputStream needs it. writer must be the same writer handed to the
     * superclass, because flushPending flushes it after the printer.
     */
    public XmlaSerializer(CdXmlaCaller caller, @Nullable OutputStream out, PrintWriter writer, OutputFormat format) {
        super(writer, format);
        this.caller = caller;
        this.out = out;
        this.writer = writer;
    }

    /**
     * The XSD type of an XMLA type (e.g. xsd:int), null for the types without one (e.g. variant).
     */
    @Nullable
    public static String toXsdString(CdXmlaSchemaType type) {
        return type.getXsdType();
    }

    public CdXmlaCaller getXmlaCaller() {
        return caller;
    }

    /**
     * The underlying stream, once everything written so far (an open start tag included) has been
     * flushed to it.
     */
    public OutputStream asOutputStream() throws IOException {
        // This is checked before anything is flushed, so a serializer without a stream fails and
        // its buffers are left as they were.
        if (out == null) {
            throw new IOException("XMLA serializer without output stream");
        }
        // Without this flush, bytes written straight to out would land ahead of XML still held in
        // the printer or the writer.
        flushPending();
        return out;
    }

    /**
     * Writes the text as is, without any escaping.
     */
    public void addRawXml(String xml) throws SAXException {
        try {
            // content() closes any open start tag first, so the raw text goes inside the element
            // and not into its attribute list.
            content();
            // printText does no escaping, so the text must already be well-formed XML.
            _printer.printText(xml);
        } catch (IOException ex) {
            throw new SAXException(ex);
        }
    }

    public void addElement(String name, @Nullable String value) throws SAXException {
        startElement(null, null, name, null);
        // A null value still writes the element, as an empty one.
        if (value != null) {
            characters(value.toCharArray(), 0, value.length());
        }
        endElement(null, null, name);
    }

    /**
     * An OlapInfo schema element, e.g. &lt;UName name="[Time].[MEMBER_UNIQUE_NAME]" type="xsd:string"/&gt;;
     * no type attribute for a null type or a type without XSD type.
     */
    public void addXmlaSchemaElement(String element, String name, @Nullable CdXmlaSchemaType type) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "name", "string", name);
        String xsdType = type != null ? toXsdString(type) : null;
        if (xsdType != null) {
            attrs.addAttribute(null, null, "type", "string", xsdType);
        }
        startElement(null, null, element, attrs);
        endElement(null, null, element);
    }

    /**
     * A row schema element, e.g. &lt;xsd:element sql:field="CUBE_NAME" name="CUBE_NAME" type="xsd:string"
     * minOccurs="0"/&gt;.
     */
    public void addXmlaSchemaElement(String element, String name, CdXmlaSchemaType type, XmlaAnCardinality cardinality,
                                     boolean sqlField) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        // When sqlField is set, sql:field is written before name and repeats the same value.
        if (sqlField) {
            attrs.addAttribute(null, null, "sql:field", "string", name);
        }
        attrs.addAttribute(null, null, "name", "string", name);
        String xsdType = toXsdString(type);
        if (xsdType != null) {
            attrs.addAttribute(null, null, "type", "string", xsdType);
        }
        // ONE is the only cardinality without minOccurs="0"; ZERO_OR_MANY also gets
        // maxOccurs="unbounded".
        if (cardinality != XmlaAnCardinality.ONE) {
            attrs.addAttribute(null, null, "minOccurs", "string", "0");
        }
        if (cardinality == XmlaAnCardinality.ZERO_OR_MANY) {
            attrs.addAttribute(null, null, "maxOccurs", "string", "unbounded");
        }
        startElement(null, null, element, attrs);
        endElement(null, null, element);
    }

    private void flushPending() throws IOException {
        // The order matters: content() closes an open start tag, the printer then empties its
        // buffer into writer, and writer then empties into the stream.
        content();
        _printer.flush();
        writer.flush();
    }
}
