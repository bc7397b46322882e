/*
 * Builds an extended schema list by merging four sources. It starts from the engine's listSchemaEx
 * entries and appends an UNLOADED entry for each schema factory file not already covered. It then
 * appends a LOADING entry for each active load request, for the user's tenant, whose schema the
 * engine does not already report as loading. Finally it attaches the latest recorded errors to
 * every entry that has a factory file. The list returned by listSchemaEx is appended to in place.
 * The merged list goes through createXmlaResponse as a rowset or an MD dataset.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.component.schemas.OlapSchemaFactoryInfo;
import rallemex.dorvefen.olap.schema.OlapSchemaInformationEx;
import rallemex.dorvefen.request.status.DorveFenRequestStatus;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.execute.XmlaExecuteQuery;
import rallemex.xmla.model.message.execute.XmlaListSchemaExStatementCommandQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaListSchemaManagementMDDataSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaListSchemaManagementRowSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaMdxResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class XmlaListSchemaExStatementCommandQueryHandler extends XmlaManagementApiQueryHandler<XmlaListSchemaExStatementCommandQuery> {

  @SuppressWarnings("RedundantSuppression")
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest(
      final XmlaQueryContext context,
      final XmlaListSchemaExStatementCommandQuery request,
      final OlapEngineRequestContext requestContext) {

    final OlapEngineComponent engine = requestContext.getOlapEngineComponent();
    final OlapRuntimeContext rContext = requestContext.asRuntimeContext();
    final DorveFenRequestStatusManager requests = requestContext.getRequestStatusManager();

    final List<OlapSchemaInformationEx> infos = engine.listSchemaEx(rContext);

    // Holds the factory files already covered by engine entries, so that the scan below adds only
    // files without an entry. File.equals compares pathnames, so the same file reached by a
    // differently spelled path counts as new.
    final Set<File> files = new HashSet<>();

    for (final OlapSchemaInformationEx info : infos) {
      files.add(info.getFactoryFile());
    }

    final OlapEngineComponent olapEngine = requestContext.getOlapEngineComponent();

    olapEngine.foreachSchemaFactoryFile(requestContext.asRuntimeContext(), factoryFile->{

      if (!files.contains(factoryFile)) {

        // Factory info is fetched only for uncovered files, to give the UNLOADED entry a name.
        final OlapSchemaFactoryInfo factoryInfo = olapEngine.getSchemaFactoryInfo(requestContext.asRuntimeContext(), factoryFile);

        if (factoryInfo != null) {
          infos.add(new OlapSchemaInformationEx(OlapSchemaInformationEx.Status.UNLOADED, factoryInfo.getName(), factoryInfo.getFile()));

        } else {
          // With no factory info the entry has a null name but keeps its file, so the error step
          // below can still attach errors to it.
          infos.add(new OlapSchemaInformationEx(OlapSchemaInformationEx.Status.UNLOADED, null, factoryFile));
        }
      }

      return true;
    });

    final List<DorveFenRequestStatus> activeSchemas = new ArrayList<>();
    // Holds the names of schemas the engine already reports as loading, so that active requests
    // for them are not listed twice.
    final Set<String> loadingSchemas = new HashSet<>();

    for (final OlapSchemaInformationEx info : infos) {
      if (info.isLoading()) {
        loadingSchemas.add(info.getName());
      }
    }

    // Only load-schema requests with a non-empty schema name not in loadingSchemas become extra
    // entries. For example, if the engine reports "A" as loading and there are active requests for
    // "A" and "B", only "B" is added.
    final List<DorveFenRequestStatus> actives = requests.getAllActiveLoadingSchemaRequestStatus(requestContext.getUserTenant());

    for (final DorveFenRequestStatus active : actives) {

      if (active.isLoadSchema()) {

        final String schema = active.getSchema();

        if (CdStringUtils.isNotEmpty(schema)) {

          if (!loadingSchemas.contains(schema)) {
            activeSchemas.add(active);
          }
        }
      }
    }

    for (final DorveFenRequestStatus activeSchema : activeSchemas) {

      // These entries are built from the request's schema name and start date rather than from a
      // factory file.
      infos.add(new OlapSchemaInformationEx(OlapSchemaInformationEx.Status.LOADING, activeSchema.getSchema(), activeSchema.getStartDate()));
    }

    // The Babylon service and the status manager come from the query context, not from the
    // requestContext parameter.
    final CdBabylonService babylon = context.getOlapEngineRequestContext().getBabylonService();
    final DorveFenRequestStatusManager requestStatusManager = context.getRequestStatusManager();

    for (final OlapSchemaInformationEx info : infos) {
      final File factoryFile = info.getFactoryFile();
      // Entries without a factory file, or whose file has no recorded latest errors, are left
      // unchanged.
      if (factoryFile != null) {
        final DorveFenRequestStatusManager.LatestErrors latestErrors = requestStatusManager.getLatestErrorsForSchemaDefFactory(factoryFile);
        if (latestErrors != null) {
          info.setError(babylon, latestErrors);
        }
      }
    }

    return createXmlaResponse(context, request, infos);
  }

  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      final XmlaQueryContext context,
      final XmlaListSchemaExStatementCommandQuery request,
      final OlapEngineRequestContext requestContext) {

    // Prepare returns the same response type with no schema entries.
    final Iterable<OlapSchemaInformationEx> loadedSchemaInfos = new ArrayList<>();

    return createXmlaResponse(context, request, loadedSchemaInfos);
  }

  /**
   * Tabular gives a rowset response and Multidimensional gives an MD dataset response. Any other
   * format, including null, throws. Both builders receive the same entries and the same true flag.
   */
  public static XmlaMdxResponse createXmlaResponse(final XmlaQueryContext context, final XmlaExecuteQuery request, final Iterable<OlapSchemaInformationEx> loadedSchemaInfos) {

    final XmlaFormat format = request.getActualFormat();

    if (format == XmlaFormat.Tabular) {

      final IXmlaRowSet xmlaResult = new XmlaListSchemaManagementRowSet(loadedSchemaInfos, true);

      return new XmlaExecuteRowSetResponse(request.getSessionId(), request, xmlaResult);

    } else if (format == XmlaFormat.Multidimensional) {

      final IXmlaMDDataSet xmlaResult = new XmlaListSchemaManagementMDDataSet(loadedSchemaInfos, true);

      return new XmlaExecuteMDDataSetResponse(request.getSessionId(), request, xmlaResult);

    } else {
      throw new RuntimeException("internal error : unexpected XMLA response format [" + format + "]");
    }
  }
}
