/*
 * Base for MDX-style XMLA responses that write their SOAP body through a serializer.
 * doEmitSoapEnvelopeBody picks one of three paths in a fixed priority: cached output, empty
 * output, or the regular body. Subclasses steer that choice by overriding isFromCacheResponse and
 * isEmptyResponse. The regular body wraps the subclass's schema and data sections in request,
 * return and root elements, and the request's content property decides which of the two sections
 * appear. The session id and request are kept for subclasses to read.
 */
package rallemex.xmla.server.dorvefen.server.message.common;

import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.message.XmlaQuery;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.property.XmlaContentProperty;
import rallemex.xmla.model.types.XmlaContent;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class XmlaMdxResponse<T extends XmlaQuery> extends XmlaResponse {
    @Nullable
    protected final String sessionId;
    protected final T request;

    protected XmlaMdxResponse(@Nullable String sessionId, T request) {
        this.sessionId = sessionId;
        this.request = request;
    }

    protected boolean isFromCacheResponse() {
        return false;
    }

    public boolean isEmptyResponse() {
        return false;
    }

    @Override
    protected final void doEmitSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException, IOException {
        // The cache check comes first, so a response that reports both cached and empty takes the
        // cache path.
        if (isFromCacheResponse()) {
            doEmitFromCacheExecuteSoapEnvelopeBody(serializer);
            return;
        }
        if (isEmptyResponse()) {
            doEmitEmptyExecuteSoapEnvelopeBody(serializer);
            return;
        }
        doEmitRegularSoapEnvelopeBody(serializer);
    }

    /**
     * This default is reached only when a subclass returns true from isFromCacheResponse without
     * overriding this method; it fails with an unchecked exception instead of writing a body.
     */
    protected void doEmitFromCacheExecuteSoapEnvelopeBody(XmlaSerializer serializer) throws IOException {
        throw new RuntimeException("internal error : inconsistent doEmitFromCacheExecuteSoapEnvelopeBody() usage of XMLA response");
    }

    private void doEmitRegularSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException, IOException {
        AttributesImpl attrs = new AttributesImpl();
        // Default XMLA namespace on the outer request element; the hook below may add further
        // attributes, which must all be present before startElement is called.
        attrs.addAttribute(null, null, "xmlns", "string", "urn:schemas-microsoft-com:xml-analysis");
        doEmitRegularSoapEnvelopeBodyXMLNS(attrs);
        serializer.startElement(null, null, getXMLRequest(), attrs);
        serializer.startElement(null, null, "return", null);
        AttributesImpl rootAttrs = new AttributesImpl();
        // The root element's default namespace comes from the subclass's return type, with the
        // standard xsi and xsd prefixes declared next to it.
        rootAttrs.addAttribute(null, null, "xmlns", "string", getReturnType());
        rootAttrs.addAttribute(null, null, "xmlns:xsi", "string", "http://www.w3.org/2001/XMLSchema-instance");
        rootAttrs.addAttribute(null, null, "xmlns:xsd", "string", "http://www.w3.org/2001/XMLSchema");
        serializer.startElement(null, null, "root", rootAttrs);

        // When both flags are false, root is written with no content.
        if (isSchemaRequired()) {
            doEmitXmlaSchema(serializer);
        }
        if (isDataRequired()) {
            doEmitXmlaData(serializer);
        }
        // Elements close in reverse order of opening, so getXMLRequest must return the same name
        // here as it did at the start.
        serializer.endElement(null, null, "root");
        serializer.endElement(null, null, "return");
        serializer.endElement(null, null, getXMLRequest());
    }

    /**
     * Hook for extra namespace attributes on the request element; by default it adds nothing.
     */
    protected void doEmitRegularSoapEnvelopeBodyXMLNS(AttributesImpl attrs) {
    }

    /**
     * The first XmlaContentProperty among the request's properties decides and any later ones are
     * ignored. With no such property both flags are true, so a request carrying only unrelated
     * properties gets schema and then data inside root.
     */
    protected boolean isSchemaRequired() {
        for (XmlaProperty property : request.getProperties()) {
            if (property instanceof XmlaContentProperty xproperty) {
                XmlaContent content = xproperty.getValue();
                return content.isSchemaRequired();
            }
        }
        return true;
    }

    protected boolean isDataRequired() {
        for (XmlaProperty property : request.getProperties()) {
            if (property instanceof XmlaContentProperty xproperty) {
                XmlaContent content = xproperty.getValue();
                return content.isDataRequired();
            }
        }
        return true;
    }

    protected abstract String getReturnType();

    protected abstract String getXMLRequest();

    protected abstract void doEmitXmlaSchema(XmlaSerializer serializer) throws SAXException, IOException;

    protected abstract void doEmitXmlaData(XmlaSerializer serializer) throws SAXException, IOException;
}
