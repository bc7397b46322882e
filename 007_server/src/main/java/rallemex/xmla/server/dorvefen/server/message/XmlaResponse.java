/*
 * Base for XMLA replies that write themselves as a SOAP XML document in UTF-8 onto a
 * caller-supplied stream. emitContent wraps the private emitSoapEnvelope, which builds a buffered
 * writer and an XmlaSerializer through overridable hooks. It then emits the document start, the
 * optional soap:Envelope with its header, the body and the document end, and finally flushes.
 * Subclasses supply the payload by overriding doEmitSoapEnvelopeBody and add a session header by
 * returning a non-null getSessionId.
 */
package rallemex.xmla.server.dorvefen.server.message;

import rallemex.common.exception.CdRuntimeException;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.xmla.model.common.XmlaConstants;
import rallemex.xmla.model.message.XmlaSerializer;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.apache.xml.serialize.OutputFormat;
import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class XmlaResponse implements XmlaConstants{
    public static final String CHARSET_ENCODING = "UTF-8";

    protected XmlaResponse() {
    }

    /**
     * The default of null makes emitSoapEnvelopeHeader write no soap:Header at all; a subclass
     * that returns an id gets a Session element carrying it.
     */
    @Nullable
    public String getSessionId() {
        return null;
    }

    @Nullable
    public OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus() {
        // ... by default, no life-cycle indication ...
        return null;
    }

    // --------------------------------------- SERIALIZATION -------------------------------------

    public final void emitContent(final CdXmlaCaller caller, final OutputStream out) {
        emitContent(caller, out, false);
    }

    /**
     * IOException and SAXException from writing are rethrown as the unchecked CdRuntimeException,
     * so callers need no checked-exception handling.
     */
    public final void emitContent(final CdXmlaCaller caller, final OutputStream out, final boolean soapBodyOnly) {
        try {
            emitSoapEnvelope(caller, out, soapBodyOnly);
        } catch (IOException ex) {
            throw new CdRuntimeException(ex, "SOAP response error");
        } catch (SAXException ex) {
            throw new CdRuntimeException(ex, "SOAP response error");
        }
    }

    private void emitSoapEnvelope(final CdXmlaCaller caller, final OutputStream out, final boolean soapBodyOnly)
            throws IOException, SAXException {
        // The stream is wrapped but never closed here, so the caller keeps ownership of out; only
        // the final flush pushes buffered bytes through.
        BufferedWriter underlying = new BufferedWriter(new OutputStreamWriter(out, CHARSET_ENCODING));
        PrintWriter writer = new PrintWriter(underlying);
        // Passing true omits the XML declaration, so output starts directly at the first element.
        OutputFormat format = createSerializerOutputFormat(true);
        XmlaSerializer serializer = createSerializer(caller, out, writer, format);

        serializer.startDocument();
        // Example: with soapBodyOnly=false and a session id set, the output is soap:Envelope, then
        // soap:Header with Session, then soap:Body around the payload. With soapBodyOnly=true only
        // the payload sits between startDocument and endDocument.
        if (!soapBodyOnly) {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addAttribute(null, null, "xmlns:soap", "string", "http://schemas.xmlsoap.org/soap/envelope/");
            serializer.startElement(null, null, "soap:Envelope", attrs);
            emitSoapEnvelopeHeader(serializer);
        }

        emitSoapEnvelopeBody(serializer, soapBodyOnly);

        if (!soapBodyOnly) {
            serializer.endElement(null, null, "soap:Envelope");
        }

        serializer.endDocument();
        // Without this flush, bytes still held in the BufferedWriter would never reach out.
        writer.flush();
    }

    // Hook method, which allows subclasses to create customized xmla serializers.
    protected XmlaSerializer createSerializer(final CdXmlaCaller caller, @Nullable final OutputStream out, final PrintWriter writer,
                                              final OutputFormat format) {
        return new XmlaSerializer(caller, out, writer, format);
    }

    // Hook method, which allows subclasses to customize the serializer output format.
    protected OutputFormat createSerializerOutputFormat(boolean omitXmlDeclaration) {
        // The third argument false turns off indenting, and a line width of 0 turns off line
        // wrapping, so no whitespace is added to the XML.
        OutputFormat format = new OutputFormat("xml", CHARSET_ENCODING, false);
        format.setOmitXMLDeclaration(omitXmlDeclaration);
        format.setLineWidth(0);
        return format;
    }

    protected void emitSoapEnvelopeHeader(final XmlaSerializer serializer) throws SAXException {
        // getSessionId is called twice, here and for the attribute value, so an override should
        // return the same value on each call.
        if (getSessionId() != null) {
            serializer.startElement(null, null, "soap:Header", null);

            AttributesImpl sessionIdElemAttrs = new AttributesImpl();
            sessionIdElemAttrs.addAttribute(null, null, "SessionId", "string", getSessionId());
            sessionIdElemAttrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");

            serializer.startElement(null, null, "Session", sessionIdElemAttrs);
            serializer.endElement(null, null, "Session");

            serializer.endElement(null, null, "soap:Header");
        }
    }

    /**
     * Final, so the Body wrapper logic stays fixed and subclasses change only the content, through
     * doEmitSoapEnvelopeBody.
     */
    protected final void emitSoapEnvelopeBody(final XmlaSerializer serializer, final boolean soapBodyOnly)
            throws SAXException, IOException {
        if (!soapBodyOnly) {
            serializer.startElement(null, null, "soap:Body", null);
        }

        doEmitSoapEnvelopeBody(serializer);

        if (!soapBodyOnly) {
            serializer.endElement(null, null, "soap:Body");
        }
    }

    // Hook method, which allows subclasses to emit the actual response body.
    protected void doEmitSoapEnvelopeBody(final XmlaSerializer serializer) throws SAXException, IOException {
        // Empty hook method.
    }

    // Method that assists sub-classes in the creation of valid empty Execute responses.
    // Parameters:
    //      *) serializer - Xmla serializer.
    // Generates a valid empty Execute response using namespace 'urn:schemas-microsoft-com:xml-analysis:empty'.
    protected void doEmitEmptyExecuteSoapEnvelopeBody(final XmlaSerializer serializer) throws SAXException {
        AttributesImpl attrs;

        attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");
        serializer.startElement(null, null, "ExecuteResponse", attrs);
        {
            serializer.startElement(null, null, "return", null);
            {
                // A fresh AttributesImpl is built for root. The first one was already handed to
                // the serializer for ExecuteResponse, and adding to it would give root two xmlns
                // attributes.
                attrs = new AttributesImpl();
                attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis:empty");
                serializer.startElement(null, null, "root", attrs);
                {
                    // ... by default ... empty
                }
                serializer.endElement(null, null, "root");
            }
            serializer.endElement(null, null, "return");
        }
        serializer.endElement(null, null, "ExecuteResponse");
    }
}
