/*
 * Response to BeginGetSessionToken whose SOAP body is the inherited empty execute body, with no
 * token or other data in it.
 */
package rallemex.xmla.server.dorvefen.server.message.session;

import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;

import org.xml.sax.SAXException;

public
class XmlaBeginGetSessionTokenResponse extends XmlaResponse {
  protected
  void doEmitSoapEnvelopeBody(XmlaSerializer serializer) throws SAXException {
    doEmitEmptyExecuteSoapEnvelopeBody(serializer);
  }
}
