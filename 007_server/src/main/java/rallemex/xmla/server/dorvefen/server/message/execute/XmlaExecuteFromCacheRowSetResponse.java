/*
 * An execute response whose RowSet body is copied from a stored cached result instead of being
 * serialized from a live row set. The constructor keeps the OlapResultStoreDeSerializer, and
 * isFromCacheResponse marks the response as cache-backed. doEmitFromCacheExecuteSoapEnvelopeBody
 * writes the stored content straight to the serializer's output stream. The regular schema and
 * data emitters throw, so the response works only through that from-cache body path.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreDeSerializer;
import rallemex.xmla.model.message.XmlaSerializer;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;

import java.io.IOException;
import java.io.OutputStream;

import org.jetbrains.annotations.Nullable;
import org.xml.sax.SAXException;

/**
 * XMLA RowSet execute response streamed from the result cache.
 */
public class XmlaExecuteFromCacheRowSetResponse
  extends XmlaMdxResponse<XmlaExecuteQuery>
{
  /**
   * Source of the stored body; each call of the from-cache body emitter reads it into the output.
   */
  private final OlapResultStoreDeSerializer result;

  /**
   * Create a cached RowSet response with given session id and result.
   *
   * @param sessionId session id
   * @param payload the execute request
   * @param result result
   */
  public XmlaExecuteFromCacheRowSetResponse( @Nullable String sessionId, 
                                             XmlaExecuteQuery payload,
                                             OlapResultStoreDeSerializer result)
  {
    super( sessionId, payload );
    this.result = result;
  }
  
  
  @Override
  protected boolean isFromCacheResponse()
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
    // Reaching this means the response went through the regular emission path, which has no live
    // row set to work from here.
    throw new RuntimeException( "internal error : inconsistent doEmitXmlaSchema() usage of XMLA RowSet response from cache" );
  }
  
  
  @Override
  protected void doEmitXmlaData( XmlaSerializer serializer )
    throws SAXException
  {
    throw new RuntimeException( "internal error : inconsistent doEmitXmlaData() usage of XMLA RowSet response from cache" );
  }
  
  
  @Override
  protected void doEmitFromCacheExecuteSoapEnvelopeBody( XmlaSerializer serializer )
    throws IOException
  {
    OutputStream out = serializer.asOutputStream();
    
    // The stored content is written as is, so it must already hold the body in RowSet form; the
    // flush pushes it out before the caller continues.
    this.result.read( out );
    out.flush();
  }
}
