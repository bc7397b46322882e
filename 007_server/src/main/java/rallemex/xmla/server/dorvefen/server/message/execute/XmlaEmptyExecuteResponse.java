package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * Empty XMLA execute response.
 */
public class XmlaEmptyExecuteResponse
  extends XmlaMdxResponse<XmlaExecuteQuery>
{
  /**
   * Create an empty execute response with given session id.
   *
   * @param sessionId session id
   * @param payload the execute request
   */
  public XmlaEmptyExecuteResponse( @Nullable String sessionId, 
                                   XmlaExecuteQuery payload )
  {
    super( sessionId, payload );
  }
  
  
  /**
   * Marks the reply as having no content; the schema and data emitters below write nothing.
   */
  @Override
  public boolean isEmptyResponse()
  {
    return true;
  }

  /**
   * Return the session id
   *
   * @return the session id
   */
  @Override
  @Nullable
  public String getSessionId() {
    return this.sessionId;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getReturnType() {
      // Declared as a rowset even though no rows are emitted.
      return "urn:schemas-microsoft-com:xml-analysis:rowset";
  }
  
  @Override
  protected String getXMLRequest()
  {
    return "ExecuteResponse";
  }
  
  @Override
  protected void doEmitXmlaSchema( XmlaSerializer serializer )
    throws SAXException
  {
    // NOOP : empty response
  }
  
  
  @Override
  protected void doEmitXmlaData( XmlaSerializer serializer )
    throws SAXException
  {
    // NOOP : empty response
  }
}
