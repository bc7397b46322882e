/*
 * Response to BeginSession that keeps the session ID for getSessionId while emitting only the
 * inherited empty execute body.
 */
package rallemex.xmla.server.dorvefen.server.message.session;

import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

public
class XmlaBeginSessionResponse extends XmlaResponse {
  /**
   * Set once in the constructor and not written into the SOAP body.
   */
  private final String sessionId;


  public
  XmlaBeginSessionResponse(String pSessionId) {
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
