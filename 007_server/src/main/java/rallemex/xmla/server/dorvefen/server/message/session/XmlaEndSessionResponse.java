/*
 * Response to EndSession that records the possibly null session ID from the request and emits the
 * inherited empty execute body, leaving the ID out of the SOAP output.
 */
package rallemex.xmla.server.dorvefen.server.message.session;

import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public
class XmlaEndSessionResponse extends XmlaResponse {
  private final @Nullable String sessionId;


  public
  XmlaEndSessionResponse(@Nullable String pSessionId) {
    sessionId = pSessionId;
  }

  public @Nullable String getSessionId() {
    return sessionId;
  }

  protected
  void doEmitSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException {
    doEmitEmptyExecuteSoapEnvelopeBody(serializer);
  }
}
