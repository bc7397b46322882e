/*
 * Answers a list-schema management statement with the schema information that the OLAP engine
 * reports, encoded in the XMLA format the request selects. The execution path passes the request's
 * schema string to the engine's listSchema as a filter. The prepare path makes no engine call and
 * uses an empty list, so it yields the same response type with no rows. Both paths end in
 * createXmlaResponse, which is public and static and accepts any XmlaExecuteQuery, so it needs no
 * handler instance.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationEx;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaStatementCommandQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaListSchemaManagementMDDataSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaListSchemaManagementRowSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;

import java.util.ArrayList;

public class XmlaListSchemaStatementCommandQueryHandler extends
    XmlaManagementApiQueryHandler<XmlaListSchemaStatementCommandQuery> {

  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(XmlaQueryContext context,
      XmlaListSchemaStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    OlapEngineComponent engine = requestContext.getOlapEngineComponent();
    OlapRuntimeContext rContext = requestContext.asRuntimeContext();

    // The request's schema name is the filter handed to listSchema; the engine decides what a null
    // or empty filter selects.
    String filter = request.getSchema();

    Iterable<OlapSchemaInformationEx> loadedSchemaInfos = engine.listSchema(
        rContext, filter);
    return createXmlaResponse(context, request, loadedSchemaInfos);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      XmlaQueryContext context, XmlaListSchemaStatementCommandQuery request,
      OlapEngineRequestContext requestContext) {
    // An empty list, not null, is passed, so the rowset or dataset is still built, just without
    // entries.
    Iterable<OlapSchemaInformationEx> loadedSchemaInfos = new ArrayList<OlapSchemaInformationEx>();
    return createXmlaResponse(context, request, loadedSchemaInfos);
  }

  /**
   * Create the response from the loaded schemas information
   */
  public static XmlaMdxResponse createXmlaResponse(XmlaQueryContext context,
      XmlaExecuteQuery request,
      Iterable<OlapSchemaInformationEx> loadedSchemaInfos) {
    // Tabular builds a rowset response and Multidimensional builds an MD dataset response, both
    // over the same schema information and both with false as the second constructor argument.
    XmlaFormat format = request.getActualFormat();
    if (format == XmlaFormat.Tabular) {
      IXmlaRowSet xmlaResult = new XmlaListSchemaManagementRowSet(
          loadedSchemaInfos, false);
      return new XmlaExecuteRowSetResponse(request.getSessionId(), request,
          xmlaResult);
    } else if (format == XmlaFormat.Multidimensional) {
      IXmlaMDDataSet xmlaResult = new XmlaListSchemaManagementMDDataSet(
          loadedSchemaInfos, false);
      return new XmlaExecuteMDDataSetResponse(request.getSessionId(), request,
          xmlaResult);
    } else {
      // Any other value, including null (neither comparison matches), ends here as an unchecked
      // exception instead of a response.
      throw new RuntimeException(
          "internal error : unexpected XMLA response format [" + format + "]");
    }
  }

}
