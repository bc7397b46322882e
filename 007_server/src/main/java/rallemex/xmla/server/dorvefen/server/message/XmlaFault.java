/*
 * Builds a SOAP fault response from either a throwable or a plain error string. The body emits a
 * soap:Fault element holding a fault code, a fault string and a detail block with one Error
 * element. All three read the same code and message from getErrorCode and getErrorMessage, which
 * understand the project's checked and runtime exception types and fall back otherwise. No SOAP
 * header is written.
 */
package rallemex.xmla.server.dorvefen.server.message;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdCommonErrorCode;
import rallemex.common.exception.CdErrorCode;
import rallemex.common.exception.CdException;
import rallemex.common.exception.CdRuntimeException;
import rallemex.xmla.model.message.XmlaSerializer;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class XmlaFault extends XmlaResponse {

    @Nullable
    private final String sessionId;
    private final CdBabylonService babylon;
    /**
     * At most one of exception and error is non-null, depending on which constructor ran.
     */
    @Nullable
    private final Throwable exception;
    @Nullable
    private final String error;

    public XmlaFault(@Nullable String sessionId, CdBabylonService babylon, Throwable exception) {
        this.sessionId = sessionId;
        this.babylon = babylon;
        this.exception = exception;
        this.error = null;
    }

    @SuppressWarnings("unused")
    public XmlaFault(@Nullable String sessionId, CdBabylonService babylon, String error) {
        this.sessionId = sessionId;
        this.babylon = babylon;
        this.exception = null;
        this.error = error;
    }

    @Override
    @Nullable
    public String getSessionId() {
        return sessionId;
    }

    @Override
    protected void emitSoapEnvelopeHeader(XmlaSerializer serializer) throws SAXException {
    }

    @Override
    protected void doEmitSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addAttribute(null, null, "xmlns", "string", "http://schemas.xmlsoap.org/soap/envelope/");
        serializer.startElement(null, null, "soap:Fault", attrs);
        doEmitFaultCode(serializer);
        doEmitFaultString(serializer);
        doEmitDetail(serializer);
        serializer.endElement(null, null, "soap:Fault");
    }

    private void doEmitFaultCode(XmlaSerializer serializer) throws SAXException {
        CdErrorCode code = getErrorCode();
        // The code is rendered in lowercase hex: a numerical value of 255 gives faultcode
        // XMLAnalysisError.0xff.
        String hex = Long.toHexString(code.getNumericalValue());
        serializer.addElement("faultcode", "XMLAnalysisError.0x" + hex);
    }

    private void doEmitFaultString(XmlaSerializer serializer) throws SAXException {
        String message = getErrorMessage();
        // A null message, possible when the string constructor was given null, becomes placeholder
        // text in the fault string.
        serializer.addElement("faultstring", (message == null)
                ? "not-available"
                : message);
    }

    private void doEmitDetail(XmlaSerializer serializer) throws SAXException {
        serializer.startElement(null, null, "detail", null);

        AttributesImpl errorAttrs = new AttributesImpl();
        CdErrorCode errorCode = getErrorCode();
        // Unlike faultcode, the detail gives the code in decimal, so 255 appears here as 255.
        String code = "" + errorCode.getNumericalValue();
        errorAttrs.addAttribute(null, null, "ErrorCode", "string", code);
        errorAttrs.addAttribute(null, null, "Description", "string", getErrorMessage());
        serializer.startElement(null, null, "Error", errorAttrs);
        serializer.endElement(null, null, "Error");

        serializer.endElement(null, null, "detail");
    }

    public CdErrorCode getErrorCode() {
        // With the string constructor the exception is null, so both type tests fail and
        // GENERAL_ERROR is returned.
        if (exception instanceof CdException) {
            return ((CdException) exception).getErrorCode();
        } else if (exception instanceof CdRuntimeException) {
            return ((CdRuntimeException) exception).getErrorCode();
        } else return CdCommonErrorCode.GENERAL_ERROR;
    }

    public String getErrorMessage() {
        if (exception instanceof CdException) {
            // Project exceptions are rendered through the babylon service. Other throwables fall
            // back to their own message, and the plain error string is used only when no throwable
            // was given.
            return ((CdException) exception).getError().asMessage(babylon);
        } else if (exception instanceof CdRuntimeException) {
            return ((CdRuntimeException) exception).getError().asMessage(babylon);
        } else if (exception != null) {
            return exception.getMessage();
        } else return error;
    }

}
