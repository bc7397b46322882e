/*
 * Lists the partitions of one schema for an XMLA management command. The execute path asks the
 * engine's listSchemaPartitions for the request's schema; the prepare path uses an empty list.
 * Both paths go through createXmlaResponse, which picks a rowset or a multidimensional response
 * from the request's actual format.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.schema.OlapSchemaPartitionInformation;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaPartitionStatementCommandQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaListSchemaPartitionManagementMDDataSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaListSchemaPartitionManagementRowSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;

import java.util.ArrayList;
import java.util.List;

public class XmlaListSchemaPartitionStatementCommandQueryHandler extends XmlaManagementApiQueryHandler<XmlaListSchemaPartitionStatementCommandQuery> {

  @SuppressWarnings("RedundantSuppression")
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(
      final XmlaQueryContext context,
      final XmlaListSchemaPartitionStatementCommandQuery request,
      final OlapEngineRequestContext requestContext) {

    final OlapEngineComponent engine = requestContext.getOlapEngineComponent();

    final String schema = request.getSchema();
    // Unlike the other handlers, this passes the whole request context to the engine instead of
    // its runtime context.
    final List<OlapSchemaPartitionInformation> infos = engine.listSchemaPartitions(requestContext, schema);

    return createXmlaResponse(context, request, infos);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      final XmlaQueryContext context,
      final XmlaListSchemaPartitionStatementCommandQuery request,
      final OlapEngineRequestContext requestContext) {

    // An empty list lets prepare return the same response type as execute, with no partition
    // entries.
    final List<OlapSchemaPartitionInformation> infos = new ArrayList<>();

    return createXmlaResponse(context, request, infos);
  }

  /**
   * Tabular gives a rowset response and Multidimensional gives an MD dataset response. Any other
   * format, including null, fails both checks and throws. Both responses take the session id from
   * the request.
   */
  public static XmlaMdxResponse createXmlaResponse(final XmlaQueryContext context, final XmlaExecuteQuery request, final List<OlapSchemaPartitionInformation> infos) {

    final XmlaFormat format = request.getActualFormat();

    if (format == XmlaFormat.Tabular) {

      final IXmlaRowSet xmlaResult = new XmlaListSchemaPartitionManagementRowSet(infos);

      return new XmlaExecuteRowSetResponse(request.getSessionId(), request, xmlaResult);

    } else if (format == XmlaFormat.Multidimensional) {

      final IXmlaMDDataSet xmlaResult = new XmlaListSchemaPartitionManagementMDDataSet(infos);

      return new XmlaExecuteMDDataSetResponse(request.getSessionId(), request, xmlaResult);

    } else {
      throw new RuntimeException("internal error : unexpected XMLA response format [" + format + "]");
    }
  }
}
