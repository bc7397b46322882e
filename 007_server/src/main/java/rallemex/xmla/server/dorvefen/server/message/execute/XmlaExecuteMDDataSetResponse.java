/*
 * Wraps a live IXmlaMDDataSet as an XMLA ExecuteResponse with the MDDataSet return type. The
 * schema part is a fixed XML text loaded once from the MD_DATASET.xml resource and inserted raw.
 * The data part is streamed from the held result by a new XmlaDataSetSerializer. A null result
 * still yields the schema, followed by no data.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.server.dorvefen.mddataset.XmlaDataSetSerializer;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;
import rallemex.xmla.server.dorvefen.server.message.execute.rsc.XmlaResource;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * XMLA MDDataSet execute response.
 */
public class XmlaExecuteMDDataSetResponse
  extends XmlaMdxResponse<XmlaExecuteQuery>
{
  /**
   * May be null; data emission is then skipped while the schema is still written.
   */
  private final IXmlaMDDataSet result;

  /**
   * Create a XmlaExecuteMDDataSetResponse with given session id and result.
   *
   * @param sessionId session id
   * @param payload the execute request
   * @param result result
   */
  public XmlaExecuteMDDataSetResponse( @Nullable String sessionId, 
                                       XmlaExecuteQuery payload,
                                       IXmlaMDDataSet result)
  {
    super( sessionId, payload );
    this.result = result;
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
      return "urn:schemas-microsoft-com:xml-analysis:mddataset";
  }
  
  @Override
  protected String getXMLRequest()
  {
    return "ExecuteResponse";
  }
  
  public IXmlaMDDataSet getResult()
  {
    return this.result;
  }
  
  @Override
  protected void doEmitXmlaSchema( XmlaSerializer serializer )
    throws SAXException, IOException
  {
    // Every response writes the same preloaded text, added as raw XML.
    serializer.addRawXml( SCHEMA );
  }

  @Override
  protected void doEmitXmlaData( XmlaSerializer serializer )
    throws SAXException
  {
    // A null result emits no data instead of reaching the serializer.
    if ( this.result == null )
    {
      return;
    }
    
    new XmlaDataSetSerializer().streamMDDataSet( serializer, this.result );
  }
  
  
  /**
   * Loaded once when the class initializes and shared by all instances.
   */
  private final static String SCHEMA =
      XmlaResource.getResource( "MD_DATASET.xml", true );
}
