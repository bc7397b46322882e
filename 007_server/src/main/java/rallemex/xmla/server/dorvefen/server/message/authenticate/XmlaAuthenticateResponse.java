/*
 * Writes the SOAP body of an XMLA AuthenticateResponse through an XmlaSerializer: three nested
 * elements, AuthenticateResponse, return and SspiHandshake. When a handshake string was given, it
 * becomes the text of the innermost element; otherwise that element is written empty.
 */
package rallemex.xmla.server.dorvefen.server.message.authenticate;

import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaAuthenticateResponse extends XmlaResponse {
    /**
     * Null when built with the no-argument constructor. The element is still written in that case,
     * just with no text.
     */
    @Nullable
    private final String sspiHandshake;

    public XmlaAuthenticateResponse() {
        this.sspiHandshake = null;
    }

    public XmlaAuthenticateResponse(String sspiHandshake) {
        this.sspiHandshake = sspiHandshake;
    }

    @Override
    @SuppressWarnings("Duplicates")
    protected void doEmitSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException {
        AttributesImpl executeResponseAttrs = new AttributesImpl();
        // Declaring the default namespace on the outermost element puts the unprefixed return and
        // SspiHandshake children in that namespace too.
        executeResponseAttrs.addAttribute(null, null, "xmlns", "string", "http://schemas.microsoft.com/analysisservices/2003/ext");
        serializer.startElement(null, null, "AuthenticateResponse", executeResponseAttrs);
        {
            serializer.startElement(null, null, "return", null);
            {
                serializer.startElement(null, null, "SspiHandshake", null);
                {
                    // Only the text depends on the handshake; the SspiHandshake start and end tags
                    // are always written, so the response keeps the same shape either way.
                    if (sspiHandshake != null) {
                        char[] content = sspiHandshake.toCharArray();
                        serializer.characters(content, 0, content.length);
                    }
                }
                serializer.endElement(null, null, "SspiHandshake");
            }
            serializer.endElement(null, null, "return");
        }
        serializer.endElement(null, null, "AuthenticateResponse");
    }
}
