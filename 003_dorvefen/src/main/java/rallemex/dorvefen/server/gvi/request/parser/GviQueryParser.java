/*
 * Turns the parameters of one GVI HTTP request into a typed GviQuery, and builds the
 * DataSourceParameters that choose the reply format (JSON or JSONP). The public parseQuery reads
 * the mandatory action and an optional client version. It then dispatches on the action to one
 * static parser per action, and finally copies a set of common optional values onto the query it
 * gets back. Per-action parsers read values mostly through shared helpers: these treat null or
 * empty text as absent, throw GviQueryParserException for missing mandatory values or bad numbers,
 * and decode parameters that hold JSON string arrays. The class holds no fields, and requestBatch
 * feeds each sub-request back through the public parseQuery.
 */
package rallemex.dorvefen.server.gvi.request.parser;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.visualization.datasource.DataSourceRequest;
import com.google.visualization.datasource.base.DataSourceException;
import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.OutputType;

import rallemex.common.credentials.CdCredentials;
import rallemex.common.gvi.GviConstants;
import rallemex.common.gvi.json.JsonArray;
import rallemex.common.gvi.json.JsonObject;
import rallemex.common.gvi.json.JsonParser;
import rallemex.common.gvi.json.JsonString;
import rallemex.common.gvi.json.JsonValue;
import rallemex.common.utils.CdHtmlContent;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportQueryParameters;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsAppLocalEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoSaveMode;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportSnapshotData;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.server.discussion.SbiSharing;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChat;
import rallemex.dorvefen.server.gvi.request.chat.GviAIChatCompletionQuery;
import rallemex.dorvefen.server.gvi.request.chat.GviAIConfiguration;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.discussion.GviCreateCommentQuery;
import rallemex.dorvefen.server.gvi.request.discussion.GviCreateDiscussionQuery;
import rallemex.dorvefen.server.gvi.request.discussion.GviDeleteCommentQuery;
import rallemex.dorvefen.server.gvi.request.discussion.GviDeleteDiscussionQuery;
import rallemex.dorvefen.server.gvi.request.discussion.GviGetDiscussionsQuery;
import rallemex.dorvefen.server.gvi.request.discussion.GviGetDiscussionsUpdateQuery;
import rallemex.dorvefen.server.gvi.request.discussion.GviUpdateCommentQuery;
import rallemex.dorvefen.server.gvi.request.discussion.GviUpdateDiscussionQuery;
import rallemex.dorvefen.server.gvi.request.executemdx.GviExecuteMdxQuery;
import rallemex.dorvefen.server.gvi.request.executesql.GviExecuteDataSourceQuery;
import rallemex.dorvefen.server.gvi.request.executesql.GviExecuteSqlQuery;
import rallemex.dorvefen.server.gvi.request.formatdata.GviFormatDataQuery;
import rallemex.dorvefen.server.gvi.request.getautocomplete.GviGetAutocompleteQuery;
import rallemex.dorvefen.server.gvi.request.getcubes.GviGetCubesQuery;
import rallemex.dorvefen.server.gvi.request.getdimensions.GviGetDimensionsQuery;
import rallemex.dorvefen.server.gvi.request.gethierarchies.GviGetHierarchiesQuery;
import rallemex.dorvefen.server.gvi.request.getlevels.GviGetHierarchyLevelsQuery;
import rallemex.dorvefen.server.gvi.request.getlevels.GviGetLevelsQuery;
import rallemex.dorvefen.server.gvi.request.getmeasures.GviGetMeasuresQuery;
import rallemex.dorvefen.server.gvi.request.getmembers.GviEchoQuery;
import rallemex.dorvefen.server.gvi.request.getmembers.GviGetFilterInfoQuery;
import rallemex.dorvefen.server.gvi.request.getmembers.GviGetMembersQuery;
import rallemex.dorvefen.server.gvi.request.getmembers.GviLoginQuery;
import rallemex.dorvefen.server.gvi.request.getmembers.GviRequestBatchQuery;
import rallemex.dorvefen.server.gvi.request.getschemas.GviGetSchemasQuery;
import rallemex.dorvefen.server.gvi.request.report.GviCancelActiveRequestsQuery;
import rallemex.dorvefen.server.gvi.request.report.GviCopyAppLocalEntityQuery;
import rallemex.dorvefen.server.gvi.request.report.GviCreateGizmoFolderQuery;
import rallemex.dorvefen.server.gvi.request.report.GviCreateReportFolderNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviCreateReportFolderQuery;
import rallemex.dorvefen.server.gvi.request.report.GviDeleteAppLocalEntityNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviDeleteAppLocalEntityQuery;
import rallemex.dorvefen.server.gvi.request.report.GviDeleteGizmoFolderQuery;
import rallemex.dorvefen.server.gvi.request.report.GviDeleteGizmoQuery;
import rallemex.dorvefen.server.gvi.request.report.GviDeleteReportFolderNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviDeleteReportFolderQuery;
import rallemex.dorvefen.server.gvi.request.report.GviDeleteReportNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviDeleteReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviExportReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviExportReportToHtmlQuery;
import rallemex.dorvefen.server.gvi.request.report.GviFetchReportPatchesQuery;
import rallemex.dorvefen.server.gvi.request.report.GviFetchReportStateQuery;
import rallemex.dorvefen.server.gvi.request.report.GviGetAppLocalEntityNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviGetAppLocalEntityQuery;
import rallemex.dorvefen.server.gvi.request.report.GviGetGizmoQuery;
import rallemex.dorvefen.server.gvi.request.report.GviGetReportNamesQuery;
import rallemex.dorvefen.server.gvi.request.report.GviGetReportingMetaInfoQuery;
import rallemex.dorvefen.server.gvi.request.report.GviListAppLocalEntityNamesNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviListAppLocalEntityNamesQuery;
import rallemex.dorvefen.server.gvi.request.report.GviListGizmoNamesQuery;
import rallemex.dorvefen.server.gvi.request.report.GviListReportNamesNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviListReportNamesQuery;
import rallemex.dorvefen.server.gvi.request.report.GviListReportNamesXQuery;
import rallemex.dorvefen.server.gvi.request.report.GviMoveAppLocalEntityQuery;
import rallemex.dorvefen.server.gvi.request.report.GviMoveGizmoFolderQuery;
import rallemex.dorvefen.server.gvi.request.report.GviMoveGizmoQuery;
import rallemex.dorvefen.server.gvi.request.report.GviMoveReportFolderNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviMoveReportFolderQuery;
import rallemex.dorvefen.server.gvi.request.report.GviMoveReportNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviMoveReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviOpenFileQuery;
import rallemex.dorvefen.server.gvi.request.report.GviOpenReportNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviOpenReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintParams;
import rallemex.dorvefen.server.gvi.request.report.GviPrintReportBatchExQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintReportBatchQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintReportExQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintReportInBrowserDoneQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintReportInBrowserExQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintReportInBrowserQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintTestPageExQuery;
import rallemex.dorvefen.server.gvi.request.report.GviPrintTestPageQuery;
import rallemex.dorvefen.server.gvi.request.report.GviRenameReportFolderQuery;
import rallemex.dorvefen.server.gvi.request.report.GviRenameReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveAppLocalEntityNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveAppLocalEntityQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveAsReportNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveAsReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveAsReportSnapshotQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveFileQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveGizmoQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveReportLayersQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveReportNGQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSaveReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSchemaDataUpdateReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSchemaLastUpdateReportQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSearchGizmoNamesQuery;
import rallemex.dorvefen.server.gvi.request.report.GviSearchReportNamesNGQuery;
import rallemex.dorvefen.server.gvi.request.service.GviServiceQuery;
import rallemex.dorvefen.server.gvi.request.user.GviGetUserPhotoQuery;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintState;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections4.map.HashedMap;
import org.jetbrains.annotations.Nullable;

/**
 * Abstract with a private constructor, so it can neither be instantiated nor extended from
 * outside; every member is static and the class is used as a namespace of parsing functions.
 */
public abstract class GviQueryParser {
  private GviQueryParser() {
  }

  // region createDataSourceParameters

  public static DataSourceParameters createEmptyJsonDataSourceParametersFromRequest(HttpServletRequest request) throws DataSourceException {

    // Ignores whatever tqx the request carries and behaves as if the client had sent out:json; the
    // origin check below can still turn that into JSONP through createDataSourceParameters.
    String dataSourceParamsString = "out:json";
    // determineSameOrigin comes from the visualization library and inspects the request itself; a
    // false result is what downgrades the fixed JSON output to JSONP.
    boolean sameOrigin = DataSourceRequest.determineSameOrigin(request);

    return createDataSourceParameters(dataSourceParamsString, sameOrigin);
  }

  /**
   * Creates an instance of {@link DataSourceParameters}
   * using the {@link HttpServletRequest request}.
   */
  public static DataSourceParameters createDataSourceParametersFromRequest(HttpServletRequest request) throws DataSourceException {

    // tqx holds the data-source request options, for example out:json; it is passed unchanged to
    // the library, which does the actual parsing.
    String dataSourceParamsString = request.getParameter("tqx");
    // Any X-DataSource-Auth request parameter, whatever its value and even when empty, counts as
    // same origin. Only when it is missing does the library's own check on the request decide.
    boolean sameOriginFromParam = request.getParameter("X-DataSource-Auth") != null;
    boolean sameOrigin = sameOriginFromParam || DataSourceRequest.determineSameOrigin(request);

    return createDataSourceParameters(dataSourceParamsString, sameOrigin);
  }

  public static DataSourceParameters createDataSourceParameters(String tqx, boolean sameOrigin) throws DataSourceException {

    // The library constructor parses the tqx text; any DataSourceException it raises propagates to
    // the caller unchanged.
    DataSourceParameters dsParams = new DataSourceParameters(tqx);
    // JSON output is kept only for same-origin callers; for the rest it is switched to JSONP.
    // Example: out:json with sameOrigin false yields JSONP, and with sameOrigin true stays JSON;
    // out:csv is left as it is in both cases.
    if (dsParams.getOutputType() == OutputType.JSON && !sameOrigin) {
      dsParams.setOutputType(OutputType.JSONP);
    }

    return dsParams;
  }

  // endregion

  // region logHttpParameter

  /**
   * Logs a http parameter (with its values).
   */
  public static void logHttpParameter(@Nullable
                                      OlapChattyRequest chattyRequest,
                                      @Nullable
                                      OlapRequestVerbosity verbosity,
                                      String name,
                                      String value) {

    // Both checks must pass: the GVI request logger at debug level and the per-request verbosity
    // test, which receives the possibly null chattyRequest and verbosity. The message string is
    // built only when both allow it.
    if (OlapLoggers.GVI_REQUEST.isDebugEnabled() && OlapLoggers.isDebugEnabled(chattyRequest, verbosity)) {

      // avoid to flood the log
      if (value != null && value.length() > 1024) value = value.substring(0, 1024) + "...";

      // Example: a 5000-character value is logged as its first 1024 characters followed by "...",
      // 1027 characters in all; a null value is concatenated and appears as the text null.
      OlapLoggers.GVI_REQUEST.debug("[GVI] request parameter [" + name + "] = " + value);
    }
  }

  // endregion

  // region parseQuery

  public static GviQuery parseQuery(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // extract action: mandatory
    GviConstants.Action action = parseAction(httpParams);

    // extract clientVersion: optional
    CdVersion clientVersion = parseOptionalVersionParam(httpParams, action, GviConstants.Param.version);

    // extract action specific data: mandatory
    GviQuery query = parseQuery(dsParams, httpParams, clientVersion, action);

    // attach optional clientVersion
    query.setVersion(clientVersion);

    // extract optional rootVersion
    String rootVersion = parseOptionalParam(httpParams, action, GviConstants.Param.rootVersion);
    // At this point the action-specific parser has already run, so a missing mandatory parameter
    // is reported before any problem with the common values read here. These common values are
    // looked up under the outer action, which serves only in error messages. Each is null when
    // absent or empty, and that null is still passed to its setter.
    query.setRootVersion(rootVersion);

    // extract optional client locale
    String locale = parseOptionalParam(httpParams, action, GviConstants.Param.locale);
    query.setLocale(locale);

    // extract optional client timestamp
    Long timestamp = parseOptionalLongParam(httpParams, action, GviConstants.Param.timestamp);
    // A timestamp that is present but not a whole number, such as 12.5 or abc, aborts the whole
    // parse with GviQueryParserException even when the action data was valid.
    query.setTimestamp(timestamp);

    // extract optional window UId
    String windowUid = parseOptionalParam(httpParams, action, GviConstants.Param.windowUId);
    query.setWindowUid(windowUid);

    // extract optional widget UId
    String widgetUid = parseOptionalParam(httpParams, action, GviConstants.Param.widgetUId);
    query.setWidgetUid(widgetUid);

    // extract optional no auto cancel
    boolean noAutoCancel = parseOptionalBooleanParamEx(httpParams, action, GviConstants.Param.noAutoCancel, false);
    // Defaults to false when absent or empty; Boolean.valueOf makes only a case-insensitive true
    // enable it, so yes or 1 leave it false.
    query.setNoAutoCancel(noAutoCancel);

    // extract optional requestReportUUID
    String reportUUID = parseOptionalParam(httpParams, action, GviConstants.Param.requestReportUUID);
    query.setReportUUID(reportUUID);

    // extract optional auditReportPath
    String auditReportPath = parseOptionalParam(httpParams, action, GviConstants.Param.auditReportPath);
    query.setAuditReportPath(auditReportPath);

    // The returned query now carries the action-specific values from its constructor plus the
    // client version and the eight common values set above.
    return query;
  }

  // endregion

  // region private parseQuery

  private static GviQuery parseQuery(DataSourceParameters dsParams,
                                     DorveFenGviServerRequestParams httpParams,
                                     @Nullable
                                     CdVersion clientVersion,
                                     GviConstants.Action action) throws GviQueryParserException {
    // One case per supported action, each returning directly, so there is no fall-through. Only
    // executeMdx and printReportBatchEx receive clientVersion, because the parameters they accept
    // depend on it.
    switch (action) {
      case aiWidgetChatCompletion: {
        return parseAIWidgetChatCompletion(dsParams, httpParams);
      }
      case cancelActiveRequests: {
        return parseCancelActiveRequests(dsParams, httpParams);
      }
      case copyAppLocalEntity: {
        return parseCopyAppLocalEntity(dsParams, httpParams);
      }
      case createComment: {
        return parseCreateComment(dsParams, httpParams);
      }
      case createDiscussion: {
        return parseCreateDiscussion(dsParams, httpParams);
      }
      case createGizmoFolder: {
        return parseCreateGizmoFolder(dsParams, httpParams);
      }
      case createReportFolder: {
        return parseCreateReportFolder(dsParams, httpParams);
      }
      case createReportFolderNG: {
        return parseCreateReportFolderNG(dsParams, httpParams);
      }
      case deleteAppLocalEntity: {
        return parseDeleteAppLocalEntity(dsParams, httpParams);
      }
      case deleteAppLocalEntityNG: {
        return parseDeleteAppLocalEntityNG(dsParams, httpParams);
      }
      case deleteComment: {
        return parseDeleteComment(dsParams, httpParams);
      }
      case deleteDiscussion: {
        return parseDeleteDiscussion(dsParams, httpParams);
      }
      case deleteGizmo: {
        return parseDeleteGizmo(dsParams, httpParams);
      }
      case deleteGizmoFolder: {
        return parseDeleteGizmoFolder(dsParams, httpParams);
      }
      case deleteReport: {
        return parseDeleteReport(dsParams, httpParams);
      }
      case deleteReportNG: {
        return parseDeleteReportNG(dsParams, httpParams);
      }
      case deleteReportFolder: {
        return parseDeleteReportFolder(dsParams, httpParams);
      }
      case deleteReportFolderNG: {
        return parseDeleteReportFolderNG(dsParams, httpParams);
      }
      case echo: {
        return parseEcho(dsParams, httpParams);
      }
      case executeMdx: {
        return parseExecuteMdx(dsParams, httpParams, clientVersion);
      }
      case executeSql: {
        return parseExecuteSql(dsParams, httpParams);
      }
      case executeDataSourceQuery: {
        return parseExecuteDataSourceQuery(dsParams, httpParams);
      }
      case exportReport: {
        return parseExportReport(dsParams, httpParams);
      }
      case exportReportToHtml: {
        return parseExportReportToHtml(dsParams, httpParams);
      }
      case fetchReportPatches: {
        return parseFetchReportPatches(dsParams, httpParams);
      }
      case fetchReportState: {
        return parseFetchReportState(dsParams, httpParams);
      }
      case formatData: {
        return parseFormatData(dsParams, httpParams);
      }
      case getAppLocalEntity: {
        return parseGetAppLocalEntity(dsParams, httpParams);
      }
      case getAppLocalEntityNG: {
        return parseGetAppLocalEntityNG(dsParams, httpParams);
      }
      case getAutocomplete: {
        return parseGetAutocomplete(dsParams, httpParams);
      }
      case getCubes: {
        return parseGetCubes(dsParams, httpParams);
      }
      case getDimensions: {
        return parseGetDimensions(dsParams, httpParams);
      }
      case getDiscussions: {
        return parseGetDiscussions(dsParams, httpParams);
      }
      case getDiscussionsUpdate: {
        return parseGetDiscussionsUpdate(dsParams, httpParams);
      }
      case getFilterInfo: {
        return parseGetFilterInfo(dsParams, httpParams);
      }
      case getGizmo: {
        return parseGetGizmo(dsParams, httpParams);
      }
      case getHierarchies: {
        return parseGetHierarchies(dsParams, httpParams);
      }
      case getHierarchyLevels: {
        return parseGetHierarchyLevels(dsParams, httpParams);
      }
      case getLevels: {
        return parseGetLevels(dsParams, httpParams);
      }
      case getMeasures: {
        return parseGetMeasures(dsParams, httpParams);
      }
      case getMembers: {
        return parseGetMembers(dsParams, httpParams);
      }
      case getReportingMetaInfo: {
        return parseGetReportingMetaInfo(dsParams, httpParams);
      }
      case getReportNames: {
        return parseGetReportNames(dsParams, httpParams);
      }
      case getUserPhoto: {
        return parseGetUserPhoto(dsParams, httpParams);
      }
      case listAppLocalEntityNames: {
        return parseListAppLocalEntityNames(dsParams, httpParams);
      }
      case listAppLocalEntityNamesNG: {
        return parseListAppLocalEntityNamesNG(dsParams, httpParams);
      }
      case listGizmoNames: {
        return parseListGizmoNames(dsParams, httpParams);
      }
      case listReportNames: {
        return parseListReportNames(dsParams, httpParams);
      }
      case listReportNamesX: {
        return parseListReportNamesX(dsParams, httpParams);
      }
      case listReportNamesNG: {
        return parseListReportNamesNG(dsParams, httpParams);
      }
      case saveGizmo: {
        return parseSaveGizmo(dsParams, httpParams);
      }
      case searchGizmoNames: {
        return parseSearchGizmoNames(dsParams, httpParams);
      }
      case searchReportNamesNG: {
        return parseSearchReportNamesNG(dsParams, httpParams);
      }
      case getSchemas: {
        return parseGetSchemas(dsParams, httpParams);
      }
      case login: {
        return parseLogin(dsParams, httpParams);
      }
      case moveAppLocalEntity: {
        return parseMoveAppLocalEntity(dsParams, httpParams);
      }
      case moveGizmo: {
        return parseMoveGizmo(dsParams, httpParams);
      }
      case moveGizmoFolder: {
        return parseMoveGizmoFolder(dsParams, httpParams);
      }
      case moveReport: {
        return parseMoveReport(dsParams, httpParams);
      }
      case moveReportNG: {
        return parseMoveReportNG(dsParams, httpParams);
      }
      case moveReportFolder: {
        return parseMoveReportFolder(dsParams, httpParams);
      }
      case moveReportFolderNG: {
        return parseMoveReportFolderNG(dsParams, httpParams);
      }
      case openFile: {
        return parseOpenFile(dsParams, httpParams);
      }
      case openReport: {
        return parseOpenReport(dsParams, httpParams);
      }
      case openReportNG: {
        return parseOpenReportNG(dsParams, httpParams);
      }
      case printReportEx: {
        return parsePrintReportEx(dsParams, httpParams);
      }
      case printReport: {
        return parsePrintReport(dsParams, httpParams);
      }
      case printReportBatch: {
        return parsePrintReportBatch(dsParams, httpParams);
      }
      case printReportBatchEx: {
        return parsePrintReportBatchEx(dsParams, httpParams, clientVersion);
      }
      case printReportInBrowser: {
        return parsePrintReportInBrowser(dsParams, httpParams);
      }
      case printReportInBrowserEx: {
        return parsePrintReportInBrowserEx(dsParams, httpParams);
      }
      case printReportInBrowserDone: {
        return parsePrintReportInBrowserDone(dsParams, httpParams);
      }
      case printTestPage: {
        return parsePrintTestPage(dsParams, httpParams);
      }
      case printTestPageEx: {
        return parsePrintTestPageEx(dsParams, httpParams);
      }
      case renameReport: {
        return parseRenameReport(dsParams, httpParams);
      }
      case renameReportFolder: {
        return parseRenameReportFolder(dsParams, httpParams);
      }
      case requestBatch: {
        return parseRequestBatch(dsParams, httpParams);
      }
      case saveAppLocalEntity: {
        return parseSaveAppLocalEntity(dsParams, httpParams);
      }
      case saveAppLocalEntityNG: {
        return parseSaveAppLocalEntityNG(dsParams, httpParams);
      }
      case saveAsReport: {
        return parseSaveAsReport(dsParams, httpParams);
      }
      case saveAsReportNG: {
        return parseSaveAsReportNG(dsParams, httpParams);
      }
      case saveAsReportSnapshot: {
        return parseSaveAsReportSnapshot(dsParams, httpParams);
      }
      case saveFile: {
        return parseSaveFile(dsParams, httpParams);
      }
      case saveReport: {
        return parseSaveReport(dsParams, httpParams);
      }
      case saveReportNG: {
        return parseSaveReportNG(dsParams, httpParams);
      }
      case saveReportLayers: {
        return parseSaveReportLayers(dsParams, httpParams);
      }
      case schemaDataUpdate: {
        return parseSchemaDataUpdate(dsParams, httpParams);
      }
      case schemaLastUpdate: {
        return parseSchemaLastUpdate(dsParams, httpParams);
      }
      case service: {
        return parseService(dsParams, httpParams);
      }
      case updateComment: {
        return parseUpdateComment(dsParams, httpParams);
      }
      case updateDiscussion: {
        return parseUpdateDiscussion(dsParams, httpParams);
      }
      default: {
        // Reached for any Action constant that has no case above. parseAction has already rejected
        // names that are not Action constants, so this fires only for a recognised action that has
        // no parser here.
        throw new GviQueryParserException("unsupported query type '" + action.name() + "' (i.e., 'action' HTTP params)");
      }
    }
  }

  // endregion

  // region parseGetDiscussions

  static GviQuery parseGetDiscussions(DataSourceParameters dsParams,
                                      DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Apart from the request uuid, every value is optional. subCube_arr is decoded from a JSON
    // string array and is null when absent, empty or [], while subCube is read as plain text; both
    // are passed to the query as they are.
    String uuid = parseRequestUuid(httpParams);
    String id = parseOptionalParam(httpParams, GviConstants.Action.getDiscussions, GviConstants.Param.id);
    String name = parseOptionalParam(httpParams, GviConstants.Action.getDiscussions, GviConstants.Param.name);
    String reportPath = parseOptionalParam(httpParams, GviConstants.Action.getDiscussions, GviConstants.Param.reportPath);
    String schemaName = parseOptionalParam(httpParams, GviConstants.Action.getDiscussions, GviConstants.Param.schemaName);
    String[] subCube_arr = parseOptionalParamArrX(httpParams, GviConstants.Action.getDiscussions, GviConstants.Param.subCube_arr);
    String subCube = parseOptionalParam(httpParams, GviConstants.Action.getDiscussions, GviConstants.Param.subCube);
    return new GviGetDiscussionsQuery(dsParams, uuid, id, name, reportPath, schemaName, subCube, subCube_arr);
  }

  // endregion

  // region parseGetDiscussionsUpdate

  static GviQuery parseGetDiscussionsUpdate(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Unlike the common timestamp read later in the public parseQuery, the timestamp is mandatory
    // for this action: absent or empty throws, and a non-numeric value throws with the action name
    // in the message. The same parameter is then read a second time as the common optional value.
    long timestamp = parseLongParam(httpParams, GviConstants.Action.getDiscussionsUpdate, GviConstants.Param.timestamp);
    String id = parseOptionalParam(httpParams, GviConstants.Action.getDiscussionsUpdate, GviConstants.Param.id);
    String name = parseOptionalParam(httpParams, GviConstants.Action.getDiscussionsUpdate, GviConstants.Param.name);
    String reportPath = parseOptionalParam(httpParams, GviConstants.Action.getDiscussionsUpdate, GviConstants.Param.reportPath);
    String schemaName = parseOptionalParam(httpParams, GviConstants.Action.getDiscussionsUpdate, GviConstants.Param.schemaName);
    String[] subCube_arr = parseOptionalParamArrX(httpParams, GviConstants.Action.getDiscussionsUpdate, GviConstants.Param.subCube_arr);
    String subCube = parseOptionalParam(httpParams, GviConstants.Action.getDiscussionsUpdate, GviConstants.Param.subCube);
    return new GviGetDiscussionsUpdateQuery(dsParams, uuid, timestamp, id, name, reportPath, schemaName, subCube, subCube_arr);
  }

  // endregion

  // region parseCreateDiscussion

  static GviQuery parseCreateDiscussion(DataSourceParameters dsParams,
                                        DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String name = parseOptionalParam(httpParams, GviConstants.Action.createDiscussion, GviConstants.Param.name);
    String reportPath = parseOptionalParam(httpParams, GviConstants.Action.createDiscussion, GviConstants.Param.reportPath);
    String schemaName = parseOptionalParam(httpParams, GviConstants.Action.createDiscussion, GviConstants.Param.schemaName);
    String dimensionality = parseOptionalParam(httpParams, GviConstants.Action.createDiscussion, GviConstants.Param.dimensionality);
    // sharings arrives as JSON text, null when absent or empty, and SbiSharing.fromJson turns it
    // into the list passed to the query.
    String sharings_ = parseOptionalParam(httpParams, GviConstants.Action.createDiscussion, GviConstants.Param.sharings);
    List<SbiSharing> sharings = SbiSharing.fromJson(sharings_);

    return new GviCreateDiscussionQuery(dsParams, uuid, name, reportPath, schemaName, dimensionality, sharings);
  }

  // endregion

  // region parseUpdateDiscussion

  static GviQuery parseUpdateDiscussion(DataSourceParameters dsParams,
                                        DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // discussionId is the one mandatory value besides the uuid; every descriptive field can be
    // omitted, so a request may change any subset of them.
    String discussionId = parseParam(httpParams, GviConstants.Action.updateDiscussion, GviConstants.Param.discussionId);
    String name = parseOptionalParam(httpParams, GviConstants.Action.updateDiscussion, GviConstants.Param.name);
    String reportPath = parseOptionalParam(httpParams, GviConstants.Action.updateDiscussion, GviConstants.Param.reportPath);
    String schemaName = parseOptionalParam(httpParams, GviConstants.Action.updateDiscussion, GviConstants.Param.schemaName);
    String dimensionality = parseOptionalParam(httpParams, GviConstants.Action.updateDiscussion, GviConstants.Param.dimensionality);
    // closed uses the nullable Boolean variant, so absent stays null and is distinct from an
    // explicit false; the primitive default-taking variant could not express that third state.
    Boolean closed = parseOptionalBooleanParam(httpParams, GviConstants.Action.updateDiscussion, GviConstants.Param.closed);
    String sharings_ = parseOptionalParam(httpParams, GviConstants.Action.createDiscussion, GviConstants.Param.sharings);
    List<SbiSharing> sharings = SbiSharing.fromJson(sharings_);

    return new GviUpdateDiscussionQuery(dsParams, uuid, discussionId, name, reportPath, schemaName, dimensionality, closed, sharings);
  }

  // endregion

  // region parseDeleteDiscussion

  static GviQuery parseDeleteDiscussion(DataSourceParameters dsParams,
                                        DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    String uuid = parseRequestUuid(httpParams);
    // Needs only the discussion identifier; a missing or empty discussionId throws before the
    // query is built.
    String discussionId = parseParam(httpParams, GviConstants.Action.deleteDiscussion, GviConstants.Param.discussionId);
    return new GviDeleteDiscussionQuery(dsParams, uuid, discussionId);
  }

  // endregion

  // region parseCreateComment

  static GviQuery parseCreateComment(DataSourceParameters dsParams,
                                     DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // discussionId and content are mandatory for a new comment; replyTo, title, extra and both
    // dimensionality forms may be absent.
    String discussionId = parseParam(httpParams, GviConstants.Action.createComment, GviConstants.Param.discussionId);
    String replyTo = parseOptionalParam(httpParams, GviConstants.Action.createComment, GviConstants.Param.replyTo);
    String title = parseOptionalParam(httpParams, GviConstants.Action.createComment, GviConstants.Param.title);
    String content = parseParam(httpParams, GviConstants.Action.createComment, GviConstants.Param.content);
    String[] dimensionality_arr = parseOptionalParamArrX(httpParams, GviConstants.Action.createComment, GviConstants.Param.dimensionality_arr);
    String dimensionality = parseOptionalParam(httpParams, GviConstants.Action.createComment, GviConstants.Param.dimensionality);
    String extra = parseOptionalParam(httpParams, GviConstants.Action.createComment, GviConstants.Param.extra);

    // The raw content text goes through CdHtmlContent.fromUnsafeString, so the query receives a
    // CdHtmlContent and not the request string.
    return new GviCreateCommentQuery(dsParams, uuid, discussionId, replyTo, title, CdHtmlContent.fromUnsafeString(content), dimensionality, dimensionality_arr, extra);
  }

  // endregion

  // region parseUpdateComment

  static GviQuery parseUpdateComment(DataSourceParameters dsParams,
                                     DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String discussionId = parseParam(httpParams, GviConstants.Action.updateComment, GviConstants.Param.discussionId);
    String commentId = parseParam(httpParams, GviConstants.Action.updateComment, GviConstants.Param.commentId);
    String title = parseOptionalParam(httpParams, GviConstants.Action.updateComment, GviConstants.Param.title);
    // Unlike createComment, content is optional here, so a null value can reach
    // CdHtmlContent.fromUnsafeString below.
    String content = parseOptionalParam(httpParams, GviConstants.Action.updateComment, GviConstants.Param.content);
    String[] dimensionality_arr = parseOptionalParamArrX(httpParams, GviConstants.Action.updateComment, GviConstants.Param.dimensionality_arr);
    String dimensionality = parseOptionalParam(httpParams, GviConstants.Action.updateComment, GviConstants.Param.dimensionality);
    String extra = parseOptionalParam(httpParams, GviConstants.Action.updateComment, GviConstants.Param.extra);

    return new GviUpdateCommentQuery(dsParams, uuid, discussionId, commentId, title, CdHtmlContent.fromUnsafeString(content), dimensionality, dimensionality_arr, extra);
  }

  // endregion

  // region parseDeleteComment

  static GviQuery parseDeleteComment(DataSourceParameters dsParams,
                                     DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String discussionId = parseParam(httpParams, GviConstants.Action.deleteComment, GviConstants.Param.discussionId);
    // Both the discussion and the comment identifier are mandatory; either one missing or empty
    // throws naming it.
    String commentId = parseParam(httpParams, GviConstants.Action.deleteComment, GviConstants.Param.commentId);
    return new GviDeleteCommentQuery(dsParams, uuid, discussionId, commentId);
  }

  // endregion

  // region parseService

  static GviQuery parseService(DataSourceParameters dsParams,
                               DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // serviceName is mandatory and serviceParam optional; the pair goes unchanged to
    // GviServiceQuery, with no check of the name against known services.
    String name = parseParam(httpParams, GviConstants.Action.service, GviConstants.Param.serviceName);
    String param = parseOptionalParam(httpParams, GviConstants.Action.service, GviConstants.Param.serviceParam);

    return new GviServiceQuery(dsParams, uuid, name, param);
  }

  // endregion

  // region parseGetSchemas

  static GviQuery parseGetSchemas(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Needs nothing beyond the request uuid; no schema or other parameter is read.
    String uuid = parseRequestUuid(httpParams);
    return new GviGetSchemasQuery(dsParams, uuid);
  }

  // endregion

  // region parseGetCubes

  static GviQuery parseGetCubes(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // The schema name is mandatory; a missing or empty one throws before any query is built.
    String schema = parseParam(httpParams, GviConstants.Action.getCubes, GviConstants.Param.schema);
    return new GviGetCubesQuery(dsParams, uuid, schema);
  }

  // endregion

  // region parseGetAutocomplete

  static GviQuery parseGetAutocomplete(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    String uuid = parseRequestUuid(httpParams);
    // schema and the cursor position are mandatory. autocompletePos must parse as an int, so a
    // missing value or one such as 3.5 throws. The mdx text itself is optional.
    String schema = parseParam(httpParams, GviConstants.Action.getAutocomplete, GviConstants.Param.schema);
    String mdx = parseOptionalParam(httpParams, GviConstants.Action.getAutocomplete, GviConstants.Param.mdx);
    int cursorPos = parseIntegerParam(httpParams, GviConstants.Action.getAutocomplete, GviConstants.Param.autocompletePos);
    Integer autocompleteLength = parseOptionalIntegerParam(httpParams, GviConstants.Action.getAutocomplete, GviConstants.Param.autocompleteLength);
    String autocompleteContextType = parseOptionalParam(httpParams, GviConstants.Action.getAutocomplete, GviConstants.Param.autocompleteContextType);
    String autocompleteContextValue = parseOptionalParam(httpParams, GviConstants.Action.getAutocomplete, GviConstants.Param.autocompleteContextValue);
    String autocompleteEmptyToken = parseOptionalParam(httpParams, GviConstants.Action.getAutocomplete, GviConstants.Param.autocompleteEmptyToken);

    // A missing or empty autocompleteLength falls back to 10; an explicit 0 is kept as 0, because
    // only null triggers the default.
    return new GviGetAutocompleteQuery(dsParams, uuid, schema, mdx, cursorPos, (autocompleteLength == null) ? 10 : autocompleteLength, autocompleteContextType, autocompleteContextValue, autocompleteEmptyToken);
  }

  // endregion

  // region parseOpenFile

  static GviQuery parseOpenFile(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // The file name is mandatory and is passed through without any path or format check.
    String fileName = parseParam(httpParams, GviConstants.Action.openFile, GviConstants.Param.fileName);
    return new GviOpenFileQuery(dsParams, uuid, fileName);
  }

  // endregion

  // region parseOpenReport

  static GviQuery parseOpenReport(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    String uuid = parseRequestUuid(httpParams);
    // Both reportUuid and reportName are optional and neither is checked here, so a request
    // carrying neither still yields a query.
    String reportUuid = parseOptionalParam(httpParams, GviConstants.Action.openReport, GviConstants.Param.reportUuid);
    String reportName = parseOptionalParam(httpParams, GviConstants.Action.openReport, GviConstants.Param.reportName);
    return new GviOpenReportQuery(dsParams, uuid, reportUuid, reportName);
  }

  // endregion

  // region parseOpenReportNG

  static GviQuery parseOpenReportNG(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    String uuid = parseRequestUuid(httpParams);
    // path may be absent, giving null; withAuthSchema defaults to false.
    String path = parseOptionalParam(httpParams, GviConstants.Action.openReportNG, GviConstants.Param.path);
    boolean withAuthSchema = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.openReportNG, GviConstants.Param.withAuthSchema, false);
    return new GviOpenReportNGQuery(dsParams, uuid, path, withAuthSchema);
  }

  // endregion

  // region parseGetReportingMetaInfo

  static GviQuery parseGetReportingMetaInfo(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    String uuid = parseRequestUuid(httpParams);
    // schema may be absent. withoutSchemaInfo defaults to false, and withWidgetTemplates is one of
    // the few flags that default to true.
    String schema = parseOptionalParam(httpParams, GviConstants.Action.getReportingMetaInfo, GviConstants.Param.schema);
    boolean withoutSchemaInfo = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.getReportingMetaInfo, GviConstants.Param.withoutSchemaInfo, false);
    // With a default of true, only an explicit value that is not a case-insensitive true turns
    // this off. Example: absent gives true, TRUE gives true, false or 0 gives false.
    boolean withWidgetTemplates = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.getReportingMetaInfo, GviConstants.Param.withWidgetTemplates, true);
    return new GviGetReportingMetaInfoQuery(dsParams, uuid, schema, withoutSchemaInfo, withWidgetTemplates);
  }

  // endregion

  // region parseGetMeasures

  static GviQuery parseGetMeasures(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Both schema and cube are mandatory here, unlike getDimensions, getHierarchies and getLevels,
    // where cube may be omitted.
    String schema = parseParam(httpParams, GviConstants.Action.getMeasures, GviConstants.Param.schema);
    String cube = parseParam(httpParams, GviConstants.Action.getMeasures, GviConstants.Param.cube);

    return new GviGetMeasuresQuery(dsParams, uuid, schema, cube);
  }

  // endregion

  // region parseGetDimensions

  static GviQuery parseGetDimensions(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.getDimensions, GviConstants.Param.schema);
    // cube is optional and stays null when absent.
    String cube = parseOptionalParam(httpParams, GviConstants.Action.getDimensions, GviConstants.Param.cube);

    return new GviGetDimensionsQuery(dsParams, uuid, schema, cube);
  }

  // endregion

  // region parseGetHierarchies

  static GviQuery parseGetHierarchies(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.getHierarchies, GviConstants.Param.schema);
    String cube = parseOptionalParam(httpParams, GviConstants.Action.getHierarchies, GviConstants.Param.cube);
    // hierarchyOnly defaults to false when absent or empty.
    boolean hierarchyOnly = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.getHierarchies, GviConstants.Param.hierarchyOnly, false);

    return new GviGetHierarchiesQuery(dsParams, uuid, schema, cube, hierarchyOnly);
  }

  // endregion

  // region parseGetLevels

  static GviQuery parseGetLevels(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.getLevels, GviConstants.Param.schema);
    String cube = parseOptionalParam(httpParams, GviConstants.Action.getLevels, GviConstants.Param.cube);
    // levelOnly defaults to false when absent or empty.
    boolean levelOnly = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.getLevels, GviConstants.Param.levelOnly, false);

    return new GviGetLevelsQuery(dsParams, uuid, schema, cube, levelOnly);
  }

  // endregion

  // region parseGetHierarchyLevels

  static GviQuery parseGetHierarchyLevels(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.getHierarchyLevels, GviConstants.Param.schema);
    String cube = parseParam(httpParams, GviConstants.Action.getHierarchyLevels, GviConstants.Param.cube);
    // All three values are mandatory; the hierarchy is named by its unique name within the given
    // schema and cube.
    String hierarchyUniqueName = parseParam(httpParams, GviConstants.Action.getHierarchyLevels, GviConstants.Param.hierarchyUniqueName);

    return new GviGetHierarchyLevelsQuery(dsParams, uuid, schema, cube, hierarchyUniqueName);
  }

  // endregion

  // region parseGetMembers

  static GviQuery parseGetMembers(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // schema and mdx are mandatory. maxMemberCount stays null when absent, since no default is
    // applied here, and must parse as an int when present.
    String schema = parseParam(httpParams, GviConstants.Action.getMembers, GviConstants.Param.schema);
    String cube = parseOptionalParam(httpParams, GviConstants.Action.getMembers, GviConstants.Param.cube);
    Integer maxMemberCount = parseOptionalIntegerParam(httpParams, GviConstants.Action.getMembers, GviConstants.Param.maxMemberCount);
    String mdx = parseParam(httpParams, GviConstants.Action.getMembers, GviConstants.Param.mdx);
    String filter = parseOptionalParam(httpParams, GviConstants.Action.getMembers, GviConstants.Param.filter);
    String defaultMemberHierarchyUniqueName = parseOptionalParam(httpParams, GviConstants.Action.getMembers, GviConstants.Param.defaultMemberHierarchyUniqueName);

    return new GviGetMembersQuery(dsParams, uuid, schema, cube, mdx, maxMemberCount, filter, defaultMemberHierarchyUniqueName);
  }

  // endregion

  // region parseGetFilterInfo

  static GviQuery parseGetFilterInfo(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Besides the uuid, only schema and membersMdx are mandatory. The other filter values are
    // optional strings, apart from maxMemberCount (nullable int) and addDefaultMemberToMembers
    // (default false); emptyFilters is decoded from JSON below.
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.schema);
    String cube = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.cube);
    Integer maxMemberCount = parseOptionalIntegerParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.maxMemberCount);
    boolean addDefaultMemberToMembers = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.addDefaultMemberToMembers, false);
    String defaultMemberName = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.defaultMemberName);
    String members = parseParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.membersMdx);
    String membersMdxFilter = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.membersMdxFilter);
    String defaults = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.defaultsMdx);
    String noSelection = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.noSelectionMdx);
    String emptyMeasure = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.emptyMeasure);
    String emptyFiltersJSON = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.emptyFilters);
    String memberIdFormatter = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.memberIdFormatter);
    String memberCaptionFormatter = parseOptionalParam(httpParams, GviConstants.Action.getFilterInfo, GviConstants.Param.memberCaptionFormatter);

    List<String> emptyFilters;
    // Absent or empty emptyFilters gives null, not an empty list, whereas an explicit [] gives an
    // empty list. Example: ["a","b"] becomes the list a, b; ["a",1] throws at the second element;
    // {} throws naming the object type.
    if (CdStringUtils.isEmpty(emptyFiltersJSON)) {
      emptyFilters = null;
    } else {
      emptyFilters = new ArrayList<>();

      JsonValue json = new JsonParser().parse(emptyFiltersJSON);
      if (json instanceof JsonArray items) {
        for (int ii = 0; ii < items.getSize(); ii++) {

          JsonValue item = items.getElement(ii);
          if (item instanceof JsonString) {
            emptyFilters.add(((JsonString) item).getValue());
          } else {
            // Every element must be a JSON string; the first element of another type aborts the
            // parse, and the message names its type.
            throw new GviQueryParserException("unexpected 'emptyFilter' item type '" + item.getFriendlyTypeName() + "' (expecting a string)");
          }
        }
      } else if (json == null) {
        // Reached when the parser returns null for the text, so there is no type name to report.
        throw new GviQueryParserException("unexpected 'emptyFilter' type (expecting an array of string)");
      } else {
        throw new GviQueryParserException("unexpected 'emptyFilter' type '" + json.getFriendlyTypeName() + "' (expecting an array of string)");
      }
    }

    return new GviGetFilterInfoQuery(dsParams, uuid, schema, cube, maxMemberCount, addDefaultMemberToMembers, defaultMemberName, members, membersMdxFilter, defaults, noSelection, emptyMeasure, emptyFilters, memberIdFormatter, memberCaptionFormatter);
  }

  // endregion

  // region parseLogin

  static GviLoginQuery parseLogin(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // The userName parameter carries the user information string and is mandatory. userNameCheck
    // defaults to false.
    String uuid = parseRequestUuid(httpParams);
    String userInformation = parseParam(httpParams, GviConstants.Action.login, GviConstants.Param.userName);
    boolean userNameCheck = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.login, GviConstants.Param.userNameCheck, false);

    // extractCredentials is called with a null second argument, and only the resulting userName is
    // passed on to the login query.
    CdCredentials credentials = CdCredentials.extractCredentials(userInformation, null);

    return new GviLoginQuery(dsParams, uuid, credentials.userName, userNameCheck);
  }

  // endregion

  // region parseEcho

  static GviEchoQuery parseEcho(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // The echo query receives the whole request parameter object rather than chosen values, so
    // every parameter sent is available to it.
    String uuid = parseRequestUuid(httpParams);
    return new GviEchoQuery(dsParams, uuid, httpParams);
  }

  // endregion

  // region parseAIWidgetChatCompletion

  static GviAIChatCompletionQuery parseAIWidgetChatCompletion(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // configuration and chat are JSON texts that Gson maps onto GviAIConfiguration and GviAIChat.
    // Both are read with getHttpParam directly, so a missing parameter is not rejected here. Gson
    // returns null for null or empty input, so the query then receives a null object.
    String uuid = parseRequestUuid(httpParams);
    GviAIConfiguration configuration;
    try {
      String configurationV = getHttpParam(httpParams, GviConstants.Param.configuration);
      Gson gson = new GsonBuilder().create();
      configuration = gson.fromJson(configurationV, GviAIConfiguration.class);
    } catch (RuntimeException ex) {
      // Any RuntimeException from Gson, such as a syntax or type-mismatch error, is logged with
      // its stack trace on the request logger. It is then rethrown as GviQueryParserException
      // carrying only its message, so callers deal with one checked exception type.
      OlapLoggers.REQUEST.error("Configuration JSON error", ex);
      throw new GviQueryParserException("Configuration JSON error : " + ex.getMessage());
    }
    GviAIChat chat;
    try {
      // A separate try block with its own Gson instance means a failure here reports Chat JSON
      // error, which tells it apart from a configuration failure.
      String chatV = getHttpParam(httpParams, GviConstants.Param.chat);
      Gson gson = new GsonBuilder().create();
      chat = gson.fromJson(chatV, GviAIChat.class);
    } catch (RuntimeException ex) {
      OlapLoggers.REQUEST.error("Chat JSON error", ex);
      throw new GviQueryParserException("Chat JSON error : " + ex.getMessage());
    }
    return new GviAIChatCompletionQuery(dsParams, uuid, configuration, chat);
  }

  // endregion

  // region parseExecuteMdx

  static GviExecuteMdxQuery parseExecuteMdx(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams,
                                            @Nullable
                                            CdVersion clientVersion) throws GviQueryParserException {

    // Reached either through action=executeMdx or through parseAction defaulting a request that
    // has mdx but no action. schema is mandatory in both cases, and script defaults to false.
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.schema);
    boolean script = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.script, false);
    String mdxDebug = parseOptionalParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.mdxDebug);
    // mdxDebug is kept only when present and not the literal text -1. Example: absent or -1 gives
    // null; 2 gives 2.
    String debug = ((mdxDebug != null) && !"-1".equals(mdxDebug)) ? mdxDebug : null;

    String mdx;
    // Clients reporting V_8_0_0 or later may omit mdx, which then becomes an empty string. Clients
    // with no version or an older one must send a non-empty mdx, or the parse fails with a
    // missing-parameter error.
    if ((clientVersion != null) && clientVersion.isGreaterOrEqual(CdVersion.V_8_0_0)) {
      String mdx_ = parseOptionalParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.mdx);
      mdx = (mdx_ != null) ? mdx_ : "";
    } else {
      mdx = parseParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.mdx);
    }

    // cellCountMax and tidyMaxRowCount are nullable ints with no defaults applied here; a present
    // value must parse as an int.
    Integer cellCountMax = parseOptionalIntegerParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.cellCountMax);
    Integer tidyMaxRowCount = parseOptionalIntegerParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.tidyMaxRowCount);

    Integer timeout_ = parseOptionalIntegerParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.timeout);
    Integer timeoutS_ = parseOptionalIntegerParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.timeoutS);
    // timeoutS wins over timeout whenever both are sent. Example: timeout=30 alone gives 30;
    // timeout=30 with timeoutS=10 gives 10; neither gives null.
    Integer timeoutS = (timeoutS_ != null) ? timeoutS_ : timeout_;

    // initialSelection is read twice and both forms go to the query: decoded as a JSON string
    // array (null when absent, empty or []) and as the raw text on the next line.
    String[] initialSelection = parseOptionalParamArrX(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.initialSelection);
    String initialSelectionV = getHttpParam(httpParams, GviConstants.Param.initialSelection);
    // tableFormat falls back to google when absent; any other text must name a TableFormat
    // constant exactly.
    GviConstants.TableFormat tableFormat = parseTableFormatParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.tableFormat);
    return new GviExecuteMdxQuery(dsParams,
                                  uuid,
                                  schema,
                                  script,
                                  debug,
                                  mdx,
                                  initialSelection,
                                  initialSelectionV,
                                  cellCountMax,
                                  tidyMaxRowCount,
                                  timeoutS,
                                  tableFormat);
  }

  // endregion

  // region parseExecuteSql

  static GviExecuteSqlQuery parseExecuteSql(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // schema and jdbcDataSourceName are mandatory, while the SQL text is optional; a missing one
    // becomes an empty string, not null.
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.executeSql, GviConstants.Param.schema);
    String jdbcDataSourceName = parseParam(httpParams, GviConstants.Action.executeSql, GviConstants.Param.jdbcDataSourceName);
    String sql_ = parseOptionalParam(httpParams, GviConstants.Action.executeSql, GviConstants.Param.sql);
    String sql = (sql_ != null) ? sql_ : "";
    // tidyMaxRowCount stays null when absent and must parse as an int when present.
    Integer tidyMaxRowCount = parseOptionalIntegerParam(httpParams, GviConstants.Action.executeSql, GviConstants.Param.tidyMaxRowCount);

    return new GviExecuteSqlQuery(dsParams, uuid, schema, jdbcDataSourceName, sql, tidyMaxRowCount);
  }

  // endregion

  // region parseExecuteDataSourceQuery

  static GviExecuteDataSourceQuery parseExecuteDataSourceQuery(DataSourceParameters dsParams,
                                                               DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // schema and ds are mandatory. The data-source name comes from the ds parameter.
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.executeDataSourceQuery, GviConstants.Param.schema);
    String dataSource = parseParam(httpParams, GviConstants.Action.executeDataSourceQuery, GviConstants.Param.ds);
    // Instead of picking named values, the request object converts its parameters through
    // asQueryParameters, and the result is handed whole to the query.
    OlapReportQueryParameters params = httpParams.asQueryParameters();
    return new GviExecuteDataSourceQuery(dsParams, uuid, schema, dataSource, params);
  }

  // endregion

  // region parseMoveReportFolder

  static GviQuery parseMoveReportFolder(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // All four values are mandatory, including toNameError and fromNameError; they are passed
    // through unchanged alongside the two folder uuids.
    String uuid = parseRequestUuid(httpParams);
    String toUuid = parseParam(httpParams, GviConstants.Action.moveReportFolder, GviConstants.Param.toUuid);
    String toNameError = parseParam(httpParams, GviConstants.Action.moveReportFolder, GviConstants.Param.toNameError);
    String fromUuid = parseParam(httpParams, GviConstants.Action.moveReportFolder, GviConstants.Param.fromUuid);
    String fromNameError = parseParam(httpParams, GviConstants.Action.moveReportFolder, GviConstants.Param.fromNameError);

    return new GviMoveReportFolderQuery(dsParams, uuid, toUuid, toNameError, fromUuid, fromNameError);
  }

  // endregion

  // region parseMoveReportFolderNG

  static GviQuery parseMoveReportFolderNG(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // The source path is mandatory; nameTo and pathTo are optional and null when absent, so a
    // request may give either, both or neither.
    String uuid = parseRequestUuid(httpParams);
    String path = parseParam(httpParams, GviConstants.Action.moveReportFolderNG, GviConstants.Param.path);
    String nameTo = parseOptionalParam(httpParams, GviConstants.Action.moveReportFolderNG, GviConstants.Param.nameTo);
    String pathTO = parseOptionalParam(httpParams, GviConstants.Action.moveReportFolderNG, GviConstants.Param.pathTo);

    return new GviMoveReportFolderNGQuery(dsParams, uuid, path, nameTo, pathTO);
  }

  // endregion

  // region parseRenameReportFolder

  static GviQuery parseRenameReportFolder(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // The source folder uuid, its fromNameError and the new name are all mandatory; an empty new
    // name throws like a missing one.
    String uuid = parseRequestUuid(httpParams);
    String fromUuid = parseParam(httpParams, GviConstants.Action.renameReportFolder, GviConstants.Param.fromUuid);
    String fromNameError = parseParam(httpParams, GviConstants.Action.renameReportFolder, GviConstants.Param.fromNameError);
    String name = parseParam(httpParams, GviConstants.Action.renameReportFolder, GviConstants.Param.name);

    return new GviRenameReportFolderQuery(dsParams, uuid, fromUuid, fromNameError, name);
  }

  // endregion

  // region parseRequestBatch

  static GviQuery parseRequestBatch(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Builds one batch from a JSON array of sub-requests. Each sub-request is a JSON object whose
    // fields act as that sub-request's HTTP parameters.
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.executeMdx, GviConstants.Param.schema);
    // The batch-level schema and requests are both mandatory; the schema is used below as the
    // fallback for sub-requests that do not name one.
    String requestsStr = parseParam(httpParams, GviConstants.Action.requestBatch, GviConstants.Param.requests);

    // Parallel lists: index i of queriesHttpParams holds the synthesized parameters that produced
    // index i of queries, and both keep the array order.
    List<DorveFenGviServerRequestParams> queriesHttpParams = new ArrayList<>();
    List<GviQuery> queries = new ArrayList<>();

    JsonValue requestsJson = new JsonParser().parse(requestsStr);

    // Only a JSON array is accepted; any other value, or a null parse result, throws. An empty
    // array is accepted and yields a batch with no sub-requests.
    if (requestsJson instanceof JsonArray requestsJsonArray) {

      List<JsonValue> requestValues = requestsJsonArray.getElements();
      for (JsonValue requestValue : requestValues) {

        if (requestValue instanceof JsonObject requestObj) {

          Map<String, String> requestParams = new HashMap<>();
          // Each object field becomes one parameter, read with getStringValue. A HashMap is used,
          // so the order of the object's fields is not kept.
          for (String key : requestObj.getFieldNames()) {
            requestParams.put(key, requestObj.getStringValue(key));
          }

          // use parent schema when schema is missing for sub request
          if (!requestParams.containsKey(GviConstants.Param.schema.name())) {
            // A sub-request that has its own schema field, even an empty one, keeps it, because
            // containsKey checks presence, not content.
            requestParams.put(GviConstants.Param.schema.name(), schema);
          }

          // each sub-request gets its own fresh uuid
          requestParams.put(GviConstants.Param.uuid.name(), UUID.randomUUID().toString());

          // The uuid put just before this line replaces any uuid field the sub-request object
          // carried, so client-supplied sub-request uuids are discarded.
          DorveFenGviServerRequestParams requestHttpParams = new DorveFenGviServerRequestParams(requestParams);

          queriesHttpParams.add(requestHttpParams);
          // Recursion into the public parseQuery. A sub-request with action requestBatch is parsed
          // as a nested batch, and one with no action but an mdx field becomes executeMdx. A
          // GviQueryParserException from any sub-request aborts the whole batch, and no partial
          // result is returned.
          GviQuery request = parseQuery(dsParams, requestHttpParams);
          queries.add(request);
        } else {
          // Every array element must be a JSON object; a string, number or nested array stops the
          // parse at that element.
          throw new GviQueryParserException("internal error: unexpected request-batch format (inconsistent request)");
        }
      }

    } else {
      throw new GviQueryParserException("internal error: unexpected request-batch format (inconsistent requests)");
    }
    return new GviRequestBatchQuery(dsParams, uuid, queriesHttpParams, queries);
  }

  // endregion

  // region parseCancelActiveRequests
  static GviQuery parseCancelActiveRequests(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // timestamp and windowUId are mandatory for this action; only widgetUId may be omitted. The
    // same three parameters are read again by the public parseQuery as common optional values.
    String uuid = parseRequestUuid(httpParams);
    long timestamp = parseLongParam(httpParams, GviConstants.Action.cancelActiveRequests, GviConstants.Param.timestamp);
    String windowUId = parseParam(httpParams, GviConstants.Action.cancelActiveRequests, GviConstants.Param.windowUId);
    String widgetUId = parseOptionalParam(httpParams, GviConstants.Action.cancelActiveRequests, GviConstants.Param.widgetUId);

    return new GviCancelActiveRequestsQuery(dsParams, uuid, timestamp, windowUId, widgetUId);
  }

  // endregion

  // region parseCreateReportFolder

  static GviQuery parseCreateReportFolder(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // The target folder uuid, its toNameError and the new folder name are all mandatory.
    String uuid = parseRequestUuid(httpParams);
    String toUuid = parseParam(httpParams, GviConstants.Action.createReportFolder, GviConstants.Param.toUuid);
    String toNameError = parseParam(httpParams, GviConstants.Action.createReportFolder, GviConstants.Param.toNameError);
    String name = parseParam(httpParams, GviConstants.Action.createReportFolder, GviConstants.Param.name);

    return new GviCreateReportFolderQuery(dsParams, uuid, toUuid, toNameError, name);
  }

  // endregion

  // region parseCreateReportFolderNG

  static GviQuery parseCreateReportFolderNG(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // The parent path and the new folder name are both mandatory.
    String uuid = parseRequestUuid(httpParams);
    String path = parseParam(httpParams, GviConstants.Action.createReportFolderNG, GviConstants.Param.path);
    String name = parseParam(httpParams, GviConstants.Action.createReportFolderNG, GviConstants.Param.name);

    return new GviCreateReportFolderNGQuery(dsParams, uuid, path, name);
  }

  // endregion

  // region parseMoveReport

  static GviQuery parseMoveReport(DataSourceParameters dsParams,
                                  DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // overwrite is mandatory: parseBooleanParam throws when it is absent or empty, and any value
    // other than a case-insensitive true means false.
    String uuid = parseRequestUuid(httpParams);
    boolean overwrite = parseBooleanParam(httpParams, GviConstants.Action.moveReport, GviConstants.Param.overwrite);
    String reportUuid = parseParam(httpParams, GviConstants.Action.moveReport, GviConstants.Param.reportUuid);
    // toReportName and toReportFolderUuid are optional, so a request may rename, move, or do both,
    // as far as this parser is concerned.
    String toReportName = parseOptionalParam(httpParams, GviConstants.Action.moveReport, GviConstants.Param.toReportName);
    String toReportFolderUuid = parseOptionalParam(httpParams, GviConstants.Action.renameReport, GviConstants.Param.toReportFolderUuid);

    return new GviMoveReportQuery(dsParams, uuid, overwrite, reportUuid, toReportName, toReportFolderUuid);
  }

  // endregion

  // region parseMoveReportNG

  static GviQuery parseMoveReportNG(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // overwrite and path are mandatory; nameTo and pathTo may be omitted and are then null.
    String uuid = parseRequestUuid(httpParams);
    boolean overwrite = parseBooleanParam(httpParams, GviConstants.Action.moveReportNG, GviConstants.Param.overwrite);
    String path = parseParam(httpParams, GviConstants.Action.moveReportNG, GviConstants.Param.path);
    String nameTo = parseOptionalParam(httpParams, GviConstants.Action.moveReportNG, GviConstants.Param.nameTo);
    String pathTO = parseOptionalParam(httpParams, GviConstants.Action.moveReportNG, GviConstants.Param.pathTo);

    return new GviMoveReportNGQuery(dsParams, uuid, overwrite, path, nameTo, pathTO);
  }

  // endregion

  // region parseRenameReport

  static GviQuery parseRenameReport(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Besides overwrite, the report uuid, its current name and the new name are mandatory; the
    // folder uuid and name are optional.
    String uuid = parseRequestUuid(httpParams);
    boolean overwrite = parseBooleanParam(httpParams, GviConstants.Action.renameReport, GviConstants.Param.overwrite);
    String reportUuid = parseParam(httpParams, GviConstants.Action.renameReport, GviConstants.Param.reportUuid);
    String reportName = parseParam(httpParams, GviConstants.Action.renameReport, GviConstants.Param.reportName);
    String reportNewName = parseParam(httpParams, GviConstants.Action.renameReport, GviConstants.Param.reportNewName);
    String reportFolderUuid = parseOptionalParam(httpParams, GviConstants.Action.renameReport, GviConstants.Param.reportFolderUuid);
    String reportFolderName = parseOptionalParam(httpParams, GviConstants.Action.renameReport, GviConstants.Param.reportFolderName);

    return new GviRenameReportQuery(dsParams, uuid, overwrite, reportUuid, reportName, reportNewName, reportFolderUuid, reportFolderName);
  }

  // endregion

  // region parseSaveAsReport

  static GviQuery parseSaveAsReport(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // overwrite, reportName and the report content are mandatory; the folder uuid, folder name and
    // reportLayers may be absent and are then null.
    String uuid = parseRequestUuid(httpParams);
    boolean overwrite = parseBooleanParam(httpParams, GviConstants.Action.saveAsReport, GviConstants.Param.overwrite);
    String reportName = parseParam(httpParams, GviConstants.Action.saveAsReport, GviConstants.Param.reportName);
    String reportFolderUuid = parseOptionalParam(httpParams, GviConstants.Action.saveAsReport, GviConstants.Param.reportFolderUuid);
    String reportFolderName = parseOptionalParam(httpParams, GviConstants.Action.saveAsReport, GviConstants.Param.reportFolderName);
    String report = parseParam(httpParams, GviConstants.Action.saveAsReport, GviConstants.Param.report);
    String reportLayers = parseOptionalParam(httpParams, GviConstants.Action.saveAsReport, GviConstants.Param.reportLayers);

    return new GviSaveAsReportQuery(dsParams, uuid, overwrite, reportName, reportFolderUuid, reportFolderName, report, reportLayers);
  }

  // endregion

  // region parseSaveAsReportNG

  static GviQuery parseSaveAsReportNG(DataSourceParameters dsParams,
                                      DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Every value is mandatory here: overwrite, target path, name and the report content.
    String uuid = parseRequestUuid(httpParams);
    boolean overwrite = parseBooleanParam(httpParams, GviConstants.Action.saveAsReportNG, GviConstants.Param.overwrite);
    String path = parseParam(httpParams, GviConstants.Action.saveAsReportNG, GviConstants.Param.path);
    String name = parseParam(httpParams, GviConstants.Action.saveAsReportNG, GviConstants.Param.name);
    String report = parseParam(httpParams, GviConstants.Action.saveAsReportNG, GviConstants.Param.report);

    return new GviSaveAsReportNGQuery(dsParams, uuid, overwrite, path, name, report);
  }

  // endregion

  @Nullable
  private static List<OlapDocsReportSnapshotData> extractEmbeddedSnapshots(@Nullable
                                                                           String embeddedJSON) throws GviQueryParserException {

    // Decodes the embeddedReports JSON shared by the snapshot save and print parsers. Absent or
    // empty text gives null; otherwise the result holds one entry per array element, in array
    // order.
    List<OlapDocsReportSnapshotData> embedded;
    if (CdStringUtils.isEmpty(embeddedJSON)) {
      embedded = null;
    } else {
      embedded = new ArrayList<>();

      JsonValue json = new JsonParser().parse(embeddedJSON);
      if (json instanceof JsonArray items) {
        for (int ii = 0; ii < items.getSize(); ii++) {

          JsonValue item = items.getElement(ii);
          if (item instanceof JsonObject data) {
            // Each object is read through the fields reportPath, reportName, report, reportLayers
            // and reportSnapshot with the five-argument constructor. Example:
            // [{"reportName":"a","report":"r","reportSnapshot":"s"}] yields one entry, while ["x"]
            // throws because its element is not an object.
            embedded.add(new OlapDocsReportSnapshotData(data.getStringValue("reportPath"),
                                                        data.getStringValue("reportName"),
                                                        data.getStringValue("report"),
                                                        data.getStringValue("reportLayers"),
                                                        data.getStringValue("reportSnapshot")));
          } else {
            throw new GviQueryParserException("unexpected 'embeddedReports' item type '" + item.getFriendlyTypeName() + "' (expecting a snapshot data)");
          }
        }
      } else if (json == null) {
        // Reached when the parser returns null for the text, so no type name can be given in the
        // message.
        throw new GviQueryParserException("unexpected 'embeddedReports' type (expecting an array of snapshot data)");
      } else {
        throw new GviQueryParserException("unexpected 'embeddedReports' type '" + json.getFriendlyTypeName() + "' (expecting an array of snapshot data)");
      }
    }

    return embedded;
  }

  // region parseSaveAsReportSnapshot

  static GviQuery parseSaveAsReportSnapshot(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    // Folder uuid, folder name, report name, report and snapshot are all mandatory; only
    // reportLayers and embeddedReports may be omitted.
    String uuid = parseRequestUuid(httpParams);
    String reportFolderUuid = parseParam(httpParams, GviConstants.Action.saveAsReportSnapshot, GviConstants.Param.reportFolderUuid);
    String reportFolderName = parseParam(httpParams, GviConstants.Action.saveAsReportSnapshot, GviConstants.Param.reportFolderName);
    String reportName = parseParam(httpParams, GviConstants.Action.saveAsReportSnapshot, GviConstants.Param.reportName);
    String report = parseParam(httpParams, GviConstants.Action.saveAsReportSnapshot, GviConstants.Param.report);
    String reportLayers = parseOptionalParam(httpParams, GviConstants.Action.saveAsReportSnapshot, GviConstants.Param.reportLayers);
    String reportSnapshot = parseParam(httpParams, GviConstants.Action.saveAsReportSnapshot, GviConstants.Param.reportSnapshot);
    // The master snapshot is built with the four-argument constructor and has no report path,
    // unlike the embedded entries and the printReportEx master.
    OlapDocsReportSnapshotData master = new OlapDocsReportSnapshotData(reportName, report, reportLayers, reportSnapshot);

    String embeddedJSON = parseOptionalParam(httpParams, GviConstants.Action.saveAsReportSnapshot, GviConstants.Param.embeddedReports);
    // null when embeddedReports is absent or empty; otherwise every element must be an object or
    // the whole request fails.
    List<OlapDocsReportSnapshotData> embedded = extractEmbeddedSnapshots(embeddedJSON);

    return new GviSaveAsReportSnapshotQuery(dsParams, uuid, reportFolderUuid, reportFolderName, master, embedded);
  }

  // endregion

  // region parsePrintReport

  static GviQuery parsePrintReport(DataSourceParameters dsParams,
                                   DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    // The timeout comes from the printTimeout parameter and must parse as an int. Page size and
    // orientation are mandatory strings passed through without any check of their values.
    String uuid = parseRequestUuid(httpParams);
    int timeout = parseIntegerParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.printTimeout);
    String pageSize = parseParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.pageSize);
    String pageOrientation = parseParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.pageOrientation);
    String optionsJS = parseOptionalParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.optionsJS);
    String reportName = parseParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.reportName);
    String report = parseParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.report);
    String reportLayers = parseOptionalParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.reportLayers);
    String reportSnapshot = parseParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.reportSnapshot);
    // The master snapshot takes the report name, content, optional layers and mandatory snapshot,
    // with no report path.
    OlapDocsReportSnapshotData master = new OlapDocsReportSnapshotData(reportName, report, reportLayers, reportSnapshot);

    String embeddedJSON = parseOptionalParam(httpParams, GviConstants.Action.printReport, GviConstants.Param.embeddedReports);
    List<OlapDocsReportSnapshotData> embedded = extractEmbeddedSnapshots(embeddedJSON);

    return new GviPrintReportQuery(dsParams, uuid, timeout, pageSize, pageOrientation, optionsJS, master, embedded);
  }

  // endregion

  // region parsePrintReportEx

  static GviQuery parsePrintReportEx(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // In place of page size and orientation, this variant collects every ic3_pt_-prefixed
    // parameter into commandLine; reportPath is mandatory here.
    String uuid = parseRequestUuid(httpParams);
    int timeout = parseIntegerParam(httpParams, GviConstants.Action.printReportEx, GviConstants.Param.printTimeout);
    String optionsJS = parseOptionalParam(httpParams, GviConstants.Action.printReportEx, GviConstants.Param.optionsJS);
    Map<String, String> commandLine = parsePrintCommandLine(httpParams);
    String reportName = parseParam(httpParams, GviConstants.Action.printReportEx, GviConstants.Param.reportName);
    String reportPath = parseParam(httpParams, GviConstants.Action.printReportEx, GviConstants.Param.reportPath);
    String report = parseParam(httpParams, GviConstants.Action.printReportEx, GviConstants.Param.report);
    String reportSnapshot = parseParam(httpParams, GviConstants.Action.printReportEx, GviConstants.Param.reportSnapshot);
    // The master here uses the five-argument constructor with reportPath first and null layers,
    // since this action reads no reportLayers parameter.
    OlapDocsReportSnapshotData master = new OlapDocsReportSnapshotData(reportPath, reportName, report, null, reportSnapshot);

    String embeddedJSON = parseOptionalParam(httpParams, GviConstants.Action.printReportEx, GviConstants.Param.embeddedReports);
    List<OlapDocsReportSnapshotData> embedded = extractEmbeddedSnapshots(embeddedJSON);

    return new GviPrintReportExQuery(dsParams, uuid, timeout, commandLine, optionsJS, master, embedded);
  }

  // endregion

  @Nullable
  private static String parsePrintParameterString(GviConstants.Action query,
                                                  String parameter,
                                                  @Nullable
                                                  String value) throws GviQueryParserException {
    // Maps null or empty text to null and returns anything else unchanged, so an empty pp_ value
    // counts as absent and a required one then fails its null check.
    if (CdStringUtils.isNotEmpty(value)) {
      return value;
    }
    return null;
  }

  @Nullable
  private static Double parsePrintParameterDouble(GviConstants.Action query,
                                                  String parameter,
                                                  @Nullable
                                                  String value) throws GviQueryParserException {
    // Example: 2.5 gives 2.5; empty gives null; 2,5 throws with the action and parameter name in
    // the message. Double.valueOf also accepts forms such as 1e3 and NaN.
    if (CdStringUtils.isNotEmpty(value)) {
      try {
        return Double.valueOf(value);
      } catch (NumberFormatException ex) {
        throw new GviQueryParserException("Error parsing double HTTP parameter '" + parameter + "' with value '" + value + "' for query '" + query.name() + "' : " + ex.getMessage());
      }
    }
    return null;
  }

  @Nullable
  private static Integer parsePrintParameterInteger(GviConstants.Action query,
                                                    String parameter,
                                                    @Nullable
                                                    String value) throws GviQueryParserException {
    // Example: 60 gives 60; empty gives null; 60.0 or 3000000000 throws GviQueryParserException
    // naming the parameter and action.
    if (CdStringUtils.isNotEmpty(value)) {
      try {
        return Integer.valueOf(value);
      } catch (NumberFormatException ex) {
        throw new GviQueryParserException("Error parsing integer HTTP parameter '" + parameter + "' with value '" + value + "' for query '" + query.name() + "' : " + ex.getMessage());
      }
    }
    return null;
  }

  @Nullable
  private static DorveFenPrintState parsePrintStateParam(DorveFenGviServerRequestParams httpParams,
                                                       GviConstants.Action query,
                                                       GviConstants.Param param) {
    // Takes the print state from the request parameters through getPrintState; the result may be
    // null.
    return httpParams.getPrintState();
  }

  /**
   * Gathers every parameter whose name starts with pp_ into a GviPrintParams. Known names after
   * the prefix fill typed fields, unknown ones go into reportingOptions, and the required fields
   * are then checked.
   */
  private static GviPrintParams parsePrintParameters(DorveFenGviServerRequestParams httpParams, GviConstants.Action query) throws GviQueryParserException {
    String prefix = "pp_";

    String appUrl = null;
    String appLocalUrl = null;
    String appCustomizationUrl = null;
    String reportPath = null;
    String patches = null;

    Integer timeout = null;
    Integer debugWaitingTime = null;

    Double scale = null;
    String pageSizeUnits = null;
    Double pageWidth = null;
    Double pageHeight = null;
    Double marginTop = null;
    Double marginRight = null;
    Double marginLeft = null;
    Double marginBottom = null;

    String fileName = null;
    // A LinkedHashMap keeps unknown options in the order getParamNames yields them.
    Map<String, String> reportingOptions = new LinkedHashMap<>();

    for (String name : httpParams.getParamNames()) {
      if (name.startsWith(prefix)) {

        // Example: pp_pageWidth=210 gives actualName pageWidth and a pageWidth of 210.0;
        // pp_theme=dark matches no known name and lands in reportingOptions as theme=dark.
        String actualName = name.substring(prefix.length());
        String value = httpParams.getParamValue(name);

        if ("appUrl".equals(actualName)) {
          appUrl = parsePrintParameterString(query, actualName, value);
        } else if ("appLocalUrl".equals(actualName)) {
          appLocalUrl = parsePrintParameterString(query, actualName, value);
        } else if ("appCustomizationUrl".equals(actualName)) {
          appCustomizationUrl = parsePrintParameterString(query, actualName, value);
        } else if ("reportPath".equals(actualName)) {
          reportPath = parsePrintParameterString(query, actualName, value);
        } else if ("patches".equals(actualName)) {
          patches = parsePrintParameterString(query, actualName, value);
        } else if ("timeout".equals(actualName) || "timeoutS".equals(actualName)) {
          timeout = parsePrintParameterInteger(query, actualName, value);
        } else if ("debugWaitingTime".equals(actualName) || "debugWaitingTimeS".equals(actualName)) {
          debugWaitingTime = parsePrintParameterInteger(query, actualName, value);
        } else if ("scale".equals(actualName)) {
          scale = parsePrintParameterDouble(query, actualName, value);
        } else if ("pageSizeUnits".equals(actualName)) {
          pageSizeUnits = parsePrintParameterString(query, actualName, value);
        } else if ("pageWidth".equals(actualName)) {
          pageWidth = parsePrintParameterDouble(query, actualName, value);
        } else if ("pageHeight".equals(actualName)) {
          pageHeight = parsePrintParameterDouble(query, actualName, value);
        } else if ("marginTop".equals(actualName)) {
          marginTop = parsePrintParameterDouble(query, actualName, value);
        } else if ("marginRight".equals(actualName)) {
          marginRight = parsePrintParameterDouble(query, actualName, value);
        } else if ("marginLeft".equals(actualName)) {
          marginLeft = parsePrintParameterDouble(query, actualName, value);
        } else if ("marginBottom".equals(actualName)) {
          marginBottom = parsePrintParameterDouble(query, actualName, value);
        } else if ("fileName".equals(actualName)) {
          fileName = parsePrintParameterString(query, actualName, value);
        } else {
          // Unknown options keep their raw value, even when it is empty, with no type conversion.
          reportingOptions.put(actualName, value);
        }
      }
    }

    // appUrl, appLocalUrl, appCustomizationUrl, reportPath, timeout, scale, pageSizeUnits,
    // pageWidth and pageHeight are required; a missing one throws naming its unprefixed name.
    // patches, debugWaitingTime and fileName may stay null.
    assertPrintParameterNotNull(query, "appUrl", appUrl);
    assertPrintParameterNotNull(query, "appLocalUrl", appLocalUrl);
    assertPrintParameterNotNull(query, "appCustomizationUrl", appCustomizationUrl);
    assertPrintParameterNotNull(query, "reportPath", reportPath);
    assertPrintParameterNotNull(query, "timeout", timeout);
    assertPrintParameterNotNull(query, "scale", scale);
    assertPrintParameterNotNull(query, "pageSizeUnits", pageSizeUnits);
    assertPrintParameterNotNull(query, "pageWidth", pageWidth);
    assertPrintParameterNotNull(query, "pageHeight", pageHeight);
    // Margins are optional and default to 0.0. Example: only pp_marginTop=10 sent gives a top
    // margin of 10.0 and right, left and bottom margins of 0.0.
    marginTop = assertPrintParameterNotNullDouble(query, "marginTop", marginTop, 0.0);
    marginRight = assertPrintParameterNotNullDouble(query, "marginRight", marginRight, 0.0);
    marginLeft = assertPrintParameterNotNullDouble(query, "marginLeft", marginLeft, 0.0);
    marginBottom = assertPrintParameterNotNullDouble(query, "marginBottom", marginBottom, 0.0);

    // The fifth constructor argument, between reportPath and patches, is passed as null;
    // reportingOptions may be empty.
    return new GviPrintParams(appUrl, appLocalUrl, appCustomizationUrl, reportPath, null, patches, timeout, debugWaitingTime, scale, pageSizeUnits, pageWidth, pageHeight, marginTop, marginRight, marginLeft, marginBottom, fileName, reportingOptions);
  }

  /**
   * Checks only for null; empty strings cannot reach it, because the pp_ parse helpers have
   * already turned them into null.
   */
  private static void assertPrintParameterNotNull(GviConstants.Action query, String name, @Nullable Object value) throws GviQueryParserException {
    if (value == null) {
      throw new GviQueryParserException("missing HTTP parameter '" + name + "' for query '" + query.name() + "'");
    }
  }

  /**
   * Never throws: it unboxes a present value or returns defaultValue, and it is used for the four
   * margins.
   */
  private static double assertPrintParameterNotNullDouble(GviConstants.Action query, String name, @Nullable Double value, double defaultValue) {
    if (value != null) {
      return value.doubleValue();
    } else {
      return defaultValue;
    }
  }

  /**
   * Collects each parameter whose name starts with ic3_pt_ into an ordered map keyed by the name
   * with the prefix removed. Example: ic3_pt_zoom=2 and ic3_pt_dpi=300 give zoom=2 and dpi=300;
   * with no such parameters the map is empty.
   */
  private static Map<String, String> parsePrintCommandLine(DorveFenGviServerRequestParams httpParams) {
    String commandLinePrefix = "ic3_pt_";

    Map<String, String> commandLine = new LinkedHashMap<>();

    for (String name : httpParams.getParamNames()) {
      if (name.startsWith(commandLinePrefix)) {
        String value = httpParams.getParamValue(name);
        commandLine.put(name.substring(commandLinePrefix.length()), value);
      }
    }

    return commandLine;
  }

  // region parsePrintReportBatch

  static GviQuery parsePrintReportBatch(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    // Names the report through the mandatory reportPath rather than carrying report content;
    // timeout, page size and orientation are mandatory, and optionsJS may be omitted.
    String uuid = parseRequestUuid(httpParams);
    int timeout = parseIntegerParam(httpParams, GviConstants.Action.printReportBatch, GviConstants.Param.printTimeout);
    String pageSize = parseParam(httpParams, GviConstants.Action.printReportBatch, GviConstants.Param.pageSize);
    String pageOrientation = parseParam(httpParams, GviConstants.Action.printReportBatch, GviConstants.Param.pageOrientation);
    String optionsJS = parseOptionalParam(httpParams, GviConstants.Action.printReportBatch, GviConstants.Param.optionsJS);
    String reportPath = parseParam(httpParams, GviConstants.Action.printReportBatch, GviConstants.Param.reportPath);

    return new GviPrintReportBatchQuery(dsParams, uuid, timeout, pageSize, pageOrientation, optionsJS, reportPath);
  }

  // endregion

  // region parsePrintReportBatchEx

  static GviQuery parsePrintReportBatchEx(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams,
                                          @Nullable
                                          CdVersion clientVersion) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Clients at V_8_0_0 or later send pp_ print parameters plus a print state. Clients with no
    // version or an older one use printTimeout, the ic3_pt_ command-line map, a mandatory
    // reportPath and optional reportParams. Each branch calls a different
    // GviPrintReportBatchExQuery constructor.
    if ((clientVersion != null) && clientVersion.isGreaterOrEqual(CdVersion.V_8_0_0)) {
      // Any missing required pp_ value or malformed pp_ number throws here, before the print state
      // is read.
      GviPrintParams printParams = parsePrintParameters(httpParams, GviConstants.Action.printReportBatchEx);
      DorveFenPrintState reportState = parsePrintStateParam(httpParams, GviConstants.Action.printReportBatchEx, GviConstants.Param.reportState);
      return new GviPrintReportBatchExQuery(dsParams, uuid, printParams, reportState);
    } else {
      int timeout = parseIntegerParam(httpParams, GviConstants.Action.printReportBatchEx, GviConstants.Param.printTimeout);
      String optionsJS = parseOptionalParam(httpParams, GviConstants.Action.printReportBatchEx, GviConstants.Param.optionsJS);
      Map<String, String> commandLine = parsePrintCommandLine(httpParams);
      String reportPath = parseParam(httpParams, GviConstants.Action.printReportBatchEx, GviConstants.Param.reportPath);
      String reportParams = parseOptionalParam(httpParams, GviConstants.Action.printReportBatchEx, GviConstants.Param.reportParams);
      return new GviPrintReportBatchExQuery(dsParams, uuid, timeout, commandLine, optionsJS, reportPath, reportParams);
    }
  }

  // endregion

  // region parsePrintReportInBrowser

  static GviQuery parsePrintReportInBrowser(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    // Reads the same values as printReport, with the same mandatory and optional rules, but builds
    // a GviPrintReportInBrowserQuery.
    String uuid = parseRequestUuid(httpParams);
    int timeout = parseIntegerParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.printTimeout);
    String pageSize = parseParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.pageSize);
    String pageOrientation = parseParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.pageOrientation);
    String optionsJS = parseOptionalParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.optionsJS);
    String reportName = parseParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.reportName);
    String report = parseParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.report);
    String reportLayers = parseOptionalParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.reportLayers);
    String reportSnapshot = parseParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.reportSnapshot);
    OlapDocsReportSnapshotData master = new OlapDocsReportSnapshotData(reportName, report, reportLayers, reportSnapshot);

    String embeddedJSON = parseOptionalParam(httpParams, GviConstants.Action.printReportInBrowser, GviConstants.Param.embeddedReports);
    List<OlapDocsReportSnapshotData> embedded = extractEmbeddedSnapshots(embeddedJSON);

    return new GviPrintReportInBrowserQuery(dsParams, uuid, timeout, pageSize, pageOrientation, optionsJS, master, embedded);
  }

  // endregion

  // region parsePrintReportInBrowserEx

  static GviQuery parsePrintReportInBrowserEx(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Unlike printReportEx, no reportPath is read, and the master is built with the four-argument
    // constructor with null layers.
    String uuid = parseRequestUuid(httpParams);
    int timeout = parseIntegerParam(httpParams, GviConstants.Action.printReportInBrowserEx, GviConstants.Param.printTimeout);
    String optionsJS = parseOptionalParam(httpParams, GviConstants.Action.printReportInBrowserEx, GviConstants.Param.optionsJS);
    Map<String, String> commandLine = parsePrintCommandLine(httpParams);
    String reportName = parseParam(httpParams, GviConstants.Action.printReportInBrowserEx, GviConstants.Param.reportName);
    String report = parseParam(httpParams, GviConstants.Action.printReportInBrowserEx, GviConstants.Param.report);
    String reportSnapshot = parseParam(httpParams, GviConstants.Action.printReportInBrowserEx, GviConstants.Param.reportSnapshot);
    OlapDocsReportSnapshotData master = new OlapDocsReportSnapshotData(reportName, report, null, reportSnapshot);

    String embeddedJSON = parseOptionalParam(httpParams, GviConstants.Action.printReportInBrowserEx, GviConstants.Param.embeddedReports);
    List<OlapDocsReportSnapshotData> embedded = extractEmbeddedSnapshots(embeddedJSON);

    return new GviPrintReportInBrowserExQuery(dsParams, uuid, timeout, commandLine, optionsJS, master, embedded);
  }

  // endregion

  // region parsePrintReportInBrowserDone

  static GviQuery parsePrintReportInBrowserDone(DataSourceParameters dsParams,
                                                DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Needs nothing beyond the request uuid.
    String uuid = parseRequestUuid(httpParams);
    return new GviPrintReportInBrowserDoneQuery(dsParams, uuid);
  }

  // endregion

  // region parsePrintTestPage

  static GviQuery parsePrintTestPage(DataSourceParameters dsParams,
                                     DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // timeout, page size and orientation are mandatory; zoom and dpi are optional strings here,
    // whereas the Ex variant takes them from the command-line map.
    String uuid = parseRequestUuid(httpParams);
    int timeout = parseIntegerParam(httpParams, GviConstants.Action.printTestPage, GviConstants.Param.printTimeout);
    String pageSize = parseParam(httpParams, GviConstants.Action.printTestPage, GviConstants.Param.pageSize);
    String pageOrientation = parseParam(httpParams, GviConstants.Action.printTestPage, GviConstants.Param.pageOrientation);
    String zoom = parseOptionalParam(httpParams, GviConstants.Action.printTestPage, GviConstants.Param.zoom);
    String dpi = parseOptionalParam(httpParams, GviConstants.Action.printTestPage, GviConstants.Param.dpi);

    return new GviPrintTestPageQuery(dsParams, uuid, timeout, pageSize, pageOrientation, zoom, dpi);
  }

  // endregion

  // region parsePrintTestPageEx

  static GviQuery parsePrintTestPageEx(DataSourceParameters dsParams, DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    int timeout = parseIntegerParam(httpParams, GviConstants.Action.printTestPageEx, GviConstants.Param.printTimeout);
    Map<String, String> commandLine = parsePrintCommandLine(httpParams);

    // zoom and dpi are removed from the command-line map, so they reach the query as separate
    // values and no longer appear as map entries; each is null when not sent. Example:
    // ic3_pt_zoom=2 and ic3_pt_landscape=1 give zoom 2 and a map holding only landscape=1.
    String zoom = commandLine.remove("zoom");
    String dpi = commandLine.remove("dpi");

    return new GviPrintTestPageExQuery(dsParams, uuid, timeout, commandLine, zoom, dpi);
  }

  // endregion

  // region parseSaveFile

  static GviQuery parseSaveFile(DataSourceParameters dsParams,
                                DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // File uuid, name and content are all mandatory, so an empty content value is rejected as
    // missing.
    String fileUuid = parseParam(httpParams, GviConstants.Action.saveFile, GviConstants.Param.fileUuid);
    String fileName = parseParam(httpParams, GviConstants.Action.saveFile, GviConstants.Param.fileName);
    String fileContent = parseParam(httpParams, GviConstants.Action.saveFile, GviConstants.Param.fileContent);

    return new GviSaveFileQuery(dsParams, uuid, fileUuid, fileName, fileContent);
  }

  // endregion

  // region parseSaveReport

  static GviQuery parseSaveReport(DataSourceParameters dsParams,
                                  DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Report uuid, name and content are mandatory; reportLayers may be absent.
    String reportUuid = parseParam(httpParams, GviConstants.Action.saveReport, GviConstants.Param.reportUuid);
    String reportName = parseParam(httpParams, GviConstants.Action.saveReport, GviConstants.Param.reportName);
    String report = parseParam(httpParams, GviConstants.Action.saveReport, GviConstants.Param.report);
    String reportLayers = parseOptionalParam(httpParams, GviConstants.Action.saveReport, GviConstants.Param.reportLayers);

    return new GviSaveReportQuery(dsParams, uuid, reportUuid, reportName, report, reportLayers);
  }

  // endregion

  // region parseSaveReportNG

  static GviQuery parseSaveReportNG(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Both the target path and the report content are mandatory.
    String path = parseParam(httpParams, GviConstants.Action.saveReportNG, GviConstants.Param.path);
    String report = parseParam(httpParams, GviConstants.Action.saveReportNG, GviConstants.Param.report);

    return new GviSaveReportNGQuery(dsParams, uuid, path, report);
  }

  // endregion

  // region parseSaveReportLayers

  static GviQuery parseSaveReportLayers(DataSourceParameters dsParams,
                                        DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Unlike saveReport, reportLayers is mandatory here, along with the report uuid and name.
    String reportUuid = parseParam(httpParams, GviConstants.Action.saveReportLayers, GviConstants.Param.reportUuid);
    String reportName = parseParam(httpParams, GviConstants.Action.saveReportLayers, GviConstants.Param.reportName);
    String reportLayers = parseParam(httpParams, GviConstants.Action.saveReportLayers, GviConstants.Param.reportLayers);

    return new GviSaveReportLayersQuery(dsParams, uuid, reportUuid, reportName, reportLayers);
  }

  // endregion

  // region parseExportReport

  static GviQuery parseExportReport(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // The report content is mandatory, while reportName may be omitted and is then null.
    String reportName = parseOptionalParam(httpParams, GviConstants.Action.exportReport, GviConstants.Param.reportName);
    String report = parseParam(httpParams, GviConstants.Action.exportReport, GviConstants.Param.report);

    return new GviExportReportQuery(dsParams, uuid, reportName, report);
  }

  // endregion

  // region parseExportReportToHtml

  static GviQuery parseExportReportToHtml(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Report uuid, name and content are all mandatory.
    String reportUuid = parseParam(httpParams, GviConstants.Action.exportReportToHtml, GviConstants.Param.reportUuid);
    String reportName = parseParam(httpParams, GviConstants.Action.exportReportToHtml, GviConstants.Param.reportName);
    String report = parseParam(httpParams, GviConstants.Action.exportReportToHtml, GviConstants.Param.report);

    return new GviExportReportToHtmlQuery(dsParams, uuid, reportUuid, reportName, report);
  }

  // endregion

  // region parseDeleteReport

  static GviQuery parseDeleteReport(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Both the report uuid and the report name are mandatory.
    String reportUuid = parseParam(httpParams, GviConstants.Action.deleteReport, GviConstants.Param.reportUuid);
    String reportName = parseParam(httpParams, GviConstants.Action.deleteReport, GviConstants.Param.reportName);

    return new GviDeleteReportQuery(dsParams, uuid, reportUuid, reportName);
  }

  // endregion

  // region parseDeleteReportNG

  static GviQuery parseDeleteReportNG(DataSourceParameters dsParams,
                                      DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Only the report path is read, and it is mandatory.
    String path = parseParam(httpParams, GviConstants.Action.deleteReportNG, GviConstants.Param.path);

    return new GviDeleteReportNGQuery(dsParams, uuid, path);
  }

  // endregion

  // region parseDeleteReportFolder

  static GviQuery parseDeleteReportFolder(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Both the folder uuid and the folder name are mandatory.
    String reportFolderUuid = parseParam(httpParams, GviConstants.Action.deleteReportFolder, GviConstants.Param.reportFolderUuid);
    String reportFolderName = parseParam(httpParams, GviConstants.Action.deleteReportFolder, GviConstants.Param.reportFolderName);

    return new GviDeleteReportFolderQuery(dsParams, uuid, reportFolderUuid, reportFolderName);
  }

  // endregion

  // region parseDeleteReportFolderNG

  static GviQuery parseDeleteReportFolderNG(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // Only the folder path is read, and it is mandatory.
    String path = parseParam(httpParams, GviConstants.Action.deleteReportFolderNG, GviConstants.Param.path);

    return new GviDeleteReportFolderNGQuery(dsParams, uuid, path);
  }

  // endregion

  // region parseGetReportNames

  static GviQuery parseGetReportNames(DataSourceParameters dsParams,
                                      DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // asTree and folderOnly both default to false when absent or empty.
    boolean asTree = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.getReportNames, GviConstants.Param.asTree, false);
    boolean folderOnly = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.getReportNames, GviConstants.Param.folderOnly, false);

    return new GviGetReportNamesQuery(dsParams, uuid, asTree, folderOnly);
  }

  // endregion

  // region parseGetUserPhoto

  static GviQuery parseGetUserPhoto(DataSourceParameters dsParams,
                                    DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // The userName whose photo is requested is mandatory.
    String userName = parseParam(httpParams, GviConstants.Action.getUserPhoto, GviConstants.Param.userName);

    return new GviGetUserPhotoQuery(dsParams, uuid, userName);
  }

  // endregion

  // region parseCreateGizmoFolder

  static GviQuery parseCreateGizmoFolder(DataSourceParameters dsParams,
                                         DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String path = parseParam(httpParams, GviConstants.Action.createGizmoFolder, GviConstants.Param.path);
    String name = parseParam(httpParams, GviConstants.Action.createGizmoFolder, GviConstants.Param.name);
    String typeS = parseParam(httpParams, GviConstants.Action.createGizmoFolder, GviConstants.Param.type);
    // The type text REPORT is mapped to DASHBOARD. Any other value must match an
    // OlapDocsGizmoEntityType constant exactly, or Enum.valueOf throws IllegalArgumentException,
    // which is not a GviQueryParserException. The same mapping is repeated in every gizmo parser
    // below.
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    return new GviCreateGizmoFolderQuery(dsParams, uuid, type, path, name);
  }

  // endregion

  // region parseMoveGizmoFolder

  static GviQuery parseMoveGizmoFolder(DataSourceParameters dsParams,
                                       DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // path and type are mandatory; nameTo and pathTo are optional and null when absent.
    String uuid = parseRequestUuid(httpParams);
    String path = parseParam(httpParams, GviConstants.Action.moveGizmoFolder, GviConstants.Param.path);
    String nameTo = parseOptionalParam(httpParams, GviConstants.Action.moveGizmoFolder, GviConstants.Param.nameTo);
    String pathTO = parseOptionalParam(httpParams, GviConstants.Action.moveGizmoFolder, GviConstants.Param.pathTo);
    String typeS = parseParam(httpParams, GviConstants.Action.createGizmoFolder, GviConstants.Param.type);
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    return new GviMoveGizmoFolderQuery(dsParams, uuid, type, path, nameTo, pathTO);
  }

  // endregion

  // region parseDeleteGizmoFolder

  static GviQuery parseDeleteGizmoFolder(DataSourceParameters dsParams,
                                         DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // path and type are mandatory; the type goes through the same REPORT to DASHBOARD mapping.
    String path = parseParam(httpParams, GviConstants.Action.deleteGizmoFolder, GviConstants.Param.path);

    String typeS = parseParam(httpParams, GviConstants.Action.createGizmoFolder, GviConstants.Param.type);
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    return new GviDeleteGizmoFolderQuery(dsParams, uuid, type, path);
  }

  // endregion

  // region parseListAppLocalEntityNames

  static GviQuery parseListAppLocalEntityNames(DataSourceParameters dsParams,
                                               DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.listAppLocalEntityNames, GviConstants.Param.type);
    // OlapDocsAppLocalEntityType.valueOf has no alias mapping: the type text must match a constant
    // name exactly, case included, or an IllegalArgumentException propagates.
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);

    return new GviListAppLocalEntityNamesQuery(dsParams, uuid, type);
  }

  // endregion

  // region parseListAppLocalEntityNamesNG

  static GviQuery parseListAppLocalEntityNamesNG(DataSourceParameters dsParams,
                                                 DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.listAppLocalEntityNamesNG, GviConstants.Param.type);
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);

    String path = parseParam(httpParams, GviConstants.Action.listAppLocalEntityNamesNG, GviConstants.Param.path);

    return new GviListAppLocalEntityNamesNGQuery(dsParams, uuid, type, path);
  }

  // endregion

  // region parseGetAppLocalEntity

  static GviQuery parseGetAppLocalEntity(DataSourceParameters dsParams,
                                         DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Accepts both path forms and requires neither. arrPath is a JSON string array that becomes an
    // empty array, never null, when absent; path is a single string that is null when absent.
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.getAppLocalEntity, GviConstants.Param.type);
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);
    // old FW
    String[] arr_path = parseOptionalParamArr(httpParams, GviConstants.Action.getAppLocalEntity, GviConstants.Param.arrPath);
    // FW ng
    String path = parseOptionalParam(httpParams, GviConstants.Action.getAppLocalEntity, GviConstants.Param.path);

    return new GviGetAppLocalEntityQuery(dsParams, uuid, type, arr_path, path);
  }

  // endregion

  // region parseGetAppLocalEntityNG

  static GviQuery parseGetAppLocalEntityNG(DataSourceParameters dsParams,
                                           DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.getAppLocalEntityNG, GviConstants.Param.type);
    // Unlike getAppLocalEntity, only the single path form is read, and it is mandatory.
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);
    // FW ng
    String path = parseParam(httpParams, GviConstants.Action.getAppLocalEntityNG, GviConstants.Param.path);

    return new GviGetAppLocalEntityNGQuery(dsParams, uuid, type, path);
  }

  // endregion

  // region parseSaveAppLocalEntity

  static GviQuery parseSaveAppLocalEntity(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Only type and content are mandatory. oldArrPath and arrPath decode to empty arrays when
    // absent, and path to null. The caption comes from the name parameter.
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.saveAppLocalEntity, GviConstants.Param.type);
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);
    // old FW
    String[] prev_arr_path = parseOptionalParamArr(httpParams, GviConstants.Action.saveAppLocalEntity, GviConstants.Param.oldArrPath);
    String[] arr_path = parseOptionalParamArr(httpParams, GviConstants.Action.saveAppLocalEntity, GviConstants.Param.arrPath);
    // FW ng
    String path = parseOptionalParam(httpParams, GviConstants.Action.saveAppLocalEntity, GviConstants.Param.path);
    String caption = parseOptionalParam(httpParams, GviConstants.Action.saveAppLocalEntity, GviConstants.Param.name);

    String content = parseParam(httpParams, GviConstants.Action.saveAppLocalEntity, GviConstants.Param.content);

    return new GviSaveAppLocalEntityQuery(dsParams, uuid, type, prev_arr_path, arr_path, path, caption, content);
  }

  // endregion

  // region parseSaveAppLocalEntityNG

  static GviQuery parseSaveAppLocalEntityNG(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // type, path, content, overwrite and mode are mandatory; name is optional, subject to the mode
    // rule below.
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.saveAppLocalEntityNG, GviConstants.Param.type);
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);

    String path = parseParam(httpParams, GviConstants.Action.saveAppLocalEntityNG, GviConstants.Param.path);
    String content = parseParam(httpParams, GviConstants.Action.saveAppLocalEntityNG, GviConstants.Param.content);
    boolean overwrite = parseBooleanParam(httpParams, GviConstants.Action.saveAppLocalEntityNG, GviConstants.Param.overwrite);
    String name = parseOptionalParam(httpParams, GviConstants.Action.saveAppLocalEntityNG, GviConstants.Param.name);

    String modeS = parseParam(httpParams, GviConstants.Action.saveAppLocalEntityNG, GviConstants.Param.mode);
    // mode must be save, saveAs or rename, case-sensitive, and saveAs and rename also need a name.
    // Example: mode=rename without a name throws missing name parameter; mode=copy throws invalid
    // value; mode=save with no name passes.
    if (("saveAs".equals(modeS)) || ("rename".equals(modeS))) {
      if (name == null) {
        throw new GviQueryParserException("missing name parameter");
      }
    } else if (!"save".equals(modeS)) {
      throw new GviQueryParserException("mode parameter: invalid value [" + modeS + "] expected:save|saveAs|rename");
    }
    // Only save, saveAs or rename reach this call, and it turns the text into the enum constant of
    // the same name.
    GviConstants.SaveAppLocalEntityMode mode = GviConstants.SaveAppLocalEntityMode.valueOf(modeS);

    return new GviSaveAppLocalEntityNGQuery(dsParams, uuid, type, path, content, overwrite, name, mode);
  }

  // endregion

  // region parseDeleteAppLocalEntity

  static GviQuery parseDeleteAppLocalEntity(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.deleteAppLocalEntity, GviConstants.Param.type);
    // Like getAppLocalEntity, both path forms are optional: arrPath gives an empty array when
    // absent and path gives null.
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);
    // old FW
    String[] arr_path = parseOptionalParamArr(httpParams, GviConstants.Action.deleteAppLocalEntity, GviConstants.Param.arrPath);
    // FW ng
    String path = parseOptionalParam(httpParams, GviConstants.Action.deleteAppLocalEntity, GviConstants.Param.path);

    return new GviDeleteAppLocalEntityQuery(dsParams, uuid, type, arr_path, path);
  }

  // endregion

  // region parseDeleteAppLocalEntityNG

  static GviQuery parseDeleteAppLocalEntityNG(DataSourceParameters dsParams,
                                              DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.deleteAppLocalEntityNG, GviConstants.Param.type);
    // The single path form is mandatory here, alongside the type.
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);
    // FW ng
    String path = parseParam(httpParams, GviConstants.Action.deleteAppLocalEntityNG, GviConstants.Param.path);

    return new GviDeleteAppLocalEntityNGQuery(dsParams, uuid, type, path);
  }

  // endregion

  // region parseMoveAppLocalEntity

  static GviQuery parseMoveAppLocalEntity(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.moveAppLocalEntity, GviConstants.Param.type);
    // Source and target can each be given in either form: arrPathFrom and arrPathTo as JSON string
    // arrays (empty when absent), and pathFrom and pathTo as strings (null when absent). None is
    // required by this parser.
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);
    // old FW
    String[] arr_pathFrom = parseOptionalParamArr(httpParams, GviConstants.Action.moveAppLocalEntity, GviConstants.Param.arrPathFrom);
    String[] arr_pathTo = parseOptionalParamArr(httpParams, GviConstants.Action.moveAppLocalEntity, GviConstants.Param.arrPathTo);
    // FW ng
    String pathFrom = parseOptionalParam(httpParams, GviConstants.Action.moveAppLocalEntity, GviConstants.Param.pathFrom);
    String pathTo = parseOptionalParam(httpParams, GviConstants.Action.moveAppLocalEntity, GviConstants.Param.pathTo);

    return new GviMoveAppLocalEntityQuery(dsParams, uuid, type, arr_pathFrom, pathFrom, arr_pathTo, pathTo);
  }

  // endregion

  // region parseCopyAppLocalEntity

  static GviQuery parseCopyAppLocalEntity(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String typeS = parseParam(httpParams, GviConstants.Action.copyAppLocalEntity, GviConstants.Param.type);
    // Reads the same source and target forms as moveAppLocalEntity, plus an optional caption taken
    // from the name parameter.
    OlapDocsAppLocalEntityType type = OlapDocsAppLocalEntityType.valueOf(typeS);
    // old FW
    String[] arr_pathFrom = parseOptionalParamArr(httpParams, GviConstants.Action.copyAppLocalEntity, GviConstants.Param.arrPathFrom);
    String[] arr_pathTo = parseOptionalParamArr(httpParams, GviConstants.Action.copyAppLocalEntity, GviConstants.Param.arrPathTo);
    // FW ng
    String pathFrom = parseOptionalParam(httpParams, GviConstants.Action.copyAppLocalEntity, GviConstants.Param.pathFrom);
    String pathTo = parseOptionalParam(httpParams, GviConstants.Action.copyAppLocalEntity, GviConstants.Param.pathTo);
    String caption = parseOptionalParam(httpParams, GviConstants.Action.copyAppLocalEntity, GviConstants.Param.name);

    return new GviCopyAppLocalEntityQuery(dsParams, uuid, type, arr_pathFrom, pathFrom, arr_pathTo, pathTo, caption);
  }

  // endregion

  // region parseListReportNames

  static GviQuery parseListReportNames(DataSourceParameters dsParams,
                                       DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // folderOnly defaults to false when absent or empty.
    boolean folderOnly = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.listReportNames, GviConstants.Param.folderOnly, false);

    return new GviListReportNamesQuery(dsParams, uuid, folderOnly);
  }

  // endregion

  // region parseListReportNamesX

  static GviQuery parseListReportNamesX(DataSourceParameters dsParams,
                                        DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // path is optional and null when absent.
    String path = parseOptionalParam(httpParams, GviConstants.Action.listReportNamesX, GviConstants.Param.path);

    return new GviListReportNamesXQuery(dsParams, uuid, path);
  }

  // endregion

  // region parseListReportNamesNG

  static GviQuery parseListReportNamesNG(DataSourceParameters dsParams,
                                         DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // path is mandatory here, unlike listReportNamesX.
    String path = parseParam(httpParams, GviConstants.Action.listReportNamesNG, GviConstants.Param.path);

    return new GviListReportNamesNGQuery(dsParams, uuid, path);
  }

  // endregion

  // region parseSearchReportNamesNG

  static GviQuery parseSearchReportNamesNG(DataSourceParameters dsParams,
                                           DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String path = parseParam(httpParams, GviConstants.Action.searchReportNamesNG, GviConstants.Param.path);
    // path, pattern and folderOnly are all mandatory; unlike listReportNames, folderOnly has no
    // default and must be sent.
    String pattern = parseParam(httpParams, GviConstants.Action.searchReportNamesNG, GviConstants.Param.pattern);
    boolean folderOnly = parseBooleanParam(httpParams, GviConstants.Action.searchReportNamesNG, GviConstants.Param.folderOnly);

    return new GviSearchReportNamesNGQuery(dsParams, uuid, path, pattern, folderOnly);
  }

  // endregion

  // region parseListGizmoNames

  static GviQuery parseListGizmoNames(DataSourceParameters dsParams,
                                      DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // path and type are mandatory; withImage defaults to false.
    String path = parseParam(httpParams, GviConstants.Action.listGizmoNames, GviConstants.Param.path);
    boolean withImage = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.listGizmoNames, GviConstants.Param.withImage, false);

    String typeS = parseParam(httpParams, GviConstants.Action.createGizmoFolder, GviConstants.Param.type);
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    return new GviListGizmoNamesQuery(dsParams, uuid, type, path, withImage);
  }

  // endregion

  // region parseSearchGizmoNames

  static GviQuery parseSearchGizmoNames(DataSourceParameters dsParams,
                                        DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String path = parseParam(httpParams, GviConstants.Action.searchGizmoNames, GviConstants.Param.path);
    String pattern = parseParam(httpParams, GviConstants.Action.searchGizmoNames, GviConstants.Param.pattern);
    // path, pattern, folderOnly and type are mandatory; withImage defaults to false.
    boolean folderOnly = parseBooleanParam(httpParams, GviConstants.Action.searchGizmoNames, GviConstants.Param.folderOnly);
    boolean withImage = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.searchGizmoNames, GviConstants.Param.withImage, false);

    String typeS = parseParam(httpParams, GviConstants.Action.createGizmoFolder, GviConstants.Param.type);
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    return new GviSearchGizmoNamesQuery(dsParams, uuid, type, path, pattern, folderOnly, withImage);
  }

  // endregion

  // region parseDeleteGizmo

  static GviQuery parseDeleteGizmo(DataSourceParameters dsParams,
                                   DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // path and type are mandatory; the type goes through the REPORT to DASHBOARD mapping.
    String path = parseParam(httpParams, GviConstants.Action.deleteGizmo, GviConstants.Param.path);

    String typeS = parseParam(httpParams, GviConstants.Action.deleteGizmo, GviConstants.Param.type);
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    return new GviDeleteGizmoQuery(dsParams, uuid, type, path);
  }

  // endregion

  // region parseGetGizmo

  static GviQuery parseGetGizmo(DataSourceParameters dsParams,
                                DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    // path and type are mandatory; withAuthSchema, read after the type, defaults to false.
    String path = parseParam(httpParams, GviConstants.Action.getGizmo, GviConstants.Param.path);

    String typeS = parseParam(httpParams, GviConstants.Action.getGizmo, GviConstants.Param.type);
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    boolean withAuthSchema = parseOptionalBooleanParamEx(httpParams, GviConstants.Action.getGizmo, GviConstants.Param.withAuthSchema, false);

    return new GviGetGizmoQuery(dsParams, uuid, type, path, withAuthSchema);
  }

  // endregion

  // region parseSaveGizmo

  static GviQuery parseSaveGizmo(DataSourceParameters dsParams,
                                 DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // path, content, overwrite, mode and type are mandatory; name is optional, subject to the mode
    // rule below.
    String uuid = parseRequestUuid(httpParams);
    String path = parseParam(httpParams, GviConstants.Action.saveGizmo, GviConstants.Param.path);
    String content = parseParam(httpParams, GviConstants.Action.saveGizmo, GviConstants.Param.content);
    boolean overwrite = parseBooleanParam(httpParams, GviConstants.Action.saveGizmo, GviConstants.Param.overwrite);
    String name = parseOptionalParam(httpParams, GviConstants.Action.saveGizmo, GviConstants.Param.name);

    // Same mode rule as saveAppLocalEntityNG, but it converts to OlapDocsGizmoSaveMode. The mode
    // is checked before the type is read, so a bad mode is reported even when type is also
    // missing.
    String modeS = parseParam(httpParams, GviConstants.Action.saveGizmo, GviConstants.Param.mode);
    if (("saveAs".equals(modeS)) || ("rename".equals(modeS))) {
      if (name == null) {
        throw new GviQueryParserException("missing name parameter");
      }
    } else if (!"save".equals(modeS)) {
      throw new GviQueryParserException("mode parameter: invalid value [" + modeS + "] expected:save|saveAs|rename");
    }
    OlapDocsGizmoSaveMode mode = OlapDocsGizmoSaveMode.valueOf(modeS);

    String typeS = parseParam(httpParams, GviConstants.Action.saveGizmo, GviConstants.Param.type);
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    return new GviSaveGizmoQuery(dsParams, uuid, type, path, content, overwrite, name, mode);
  }

  // endregion

  // region parseMoveGizmo

  static GviQuery parseMoveGizmo(DataSourceParameters dsParams,
                                 DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // overwrite, path and type are mandatory; nameTo and pathTo may be omitted and are then null.
    String uuid = parseRequestUuid(httpParams);
    boolean overwrite = parseBooleanParam(httpParams, GviConstants.Action.moveGizmo, GviConstants.Param.overwrite);
    String path = parseParam(httpParams, GviConstants.Action.moveGizmo, GviConstants.Param.path);
    String nameTo = parseOptionalParam(httpParams, GviConstants.Action.moveGizmo, GviConstants.Param.nameTo);
    String pathTO = parseOptionalParam(httpParams, GviConstants.Action.moveGizmo, GviConstants.Param.pathTo);

    String typeS = parseParam(httpParams, GviConstants.Action.saveGizmo, GviConstants.Param.type);
    OlapDocsGizmoEntityType type = ("REPORT".equals(typeS) ? OlapDocsGizmoEntityType.DASHBOARD : OlapDocsGizmoEntityType.valueOf(typeS));

    return new GviMoveGizmoQuery(dsParams, uuid, type, overwrite, path, nameTo, pathTO);
  }

  // endregion

  // region parseFetchReportPatches

  static GviQuery parseFetchReportPatches(DataSourceParameters dsParams,
                                          DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    // Needs nothing beyond the request uuid.
    String uuid = parseRequestUuid(httpParams);

    return new GviFetchReportPatchesQuery(dsParams, uuid);
  }

  // endregion

  // region parseFetchReportState

  static GviQuery parseFetchReportState(DataSourceParameters dsParams,
                                        DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // Needs nothing beyond the request uuid.
    String uuid = parseRequestUuid(httpParams);

    return new GviFetchReportStateQuery(dsParams, uuid);
  }

  // endregion

  // region parseFormatData

  static GviFormatDataQuery parseFormatData(DataSourceParameters dsParams,
                                            DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {

    String uuid = parseRequestUuid(httpParams);
    // Both formats are mandatory and converted by DataFormat.valueOf; an unknown name throws
    // IllegalArgumentException rather than GviQueryParserException.
    GviConstants.DataFormat inputFormat = parseDataFormatParam(httpParams, GviConstants.Action.formatData, GviConstants.Param.inputFormat);
    GviConstants.DataFormat outputFormat = parseDataFormatParam(httpParams, GviConstants.Action.formatData, GviConstants.Param.outputFormat);
    String dataName = parseOptionalParam(httpParams, GviConstants.Action.formatData, GviConstants.Param.dataName);
    // The data text is mandatory, while dataName may be omitted and is then null.
    String data = parseParam(httpParams, GviConstants.Action.formatData, GviConstants.Param.data);
    return new GviFormatDataQuery(dsParams, uuid, inputFormat, outputFormat, dataName, data);
  }

  // endregion

  // region parseSchemaLastUpdate

  static GviSchemaLastUpdateReportQuery parseSchemaLastUpdate(DataSourceParameters dsParams,
                                                              DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    String uuid = parseRequestUuid(httpParams);
    String schema = parseParam(httpParams, GviConstants.Action.schemaLastUpdate, GviConstants.Param.schema);

    return new GviSchemaLastUpdateReportQuery(dsParams, uuid, schema);
  }

  // endregion

  // region parseSchemaDataUpdate

  static GviSchemaDataUpdateReportQuery parseSchemaDataUpdate(DataSourceParameters dsParams,
                                                              DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // longPolling and the schemaDataUpdate JSON are both mandatory; longPolling is true only for a
    // case-insensitive true.
    String uuid = parseRequestUuid(httpParams);
    boolean longPolling = parseBooleanParam(httpParams, GviConstants.Action.schemaDataUpdate, GviConstants.Param.longPolling);
    String schemaDataUpdateJSON = parseParam(httpParams, GviConstants.Action.schemaDataUpdate, GviConstants.Param.schemaDataUpdate);

    HashedMap map = new HashedMap();
    Gson gson = new Gson();
    // Gson decodes the text into a generic Map whose values are nested maps and whose numbers come
    // out as Double, so timestamp is read as Number and narrowed with longValue. Example:
    // {"k":{"schema":"Sales","timestamp":42}} gives one entry for Sales with timestamp 42.
    Map<?, ?> entries = gson.fromJson(schemaDataUpdateJSON, Map.class);
    // A JSON null literal makes Gson return null, and the query then gets an empty map.
    if (entries != null) {
      for (Map.Entry<?, ?> entry : entries.entrySet()) {
        String key = (String) entry.getKey();
        Map<?, ?> value = (Map<?, ?>) entry.getValue();

        // The result map is keyed by each entry's schema field, not by the outer key, so two
        // entries naming the same schema leave only the one iterated last. A value that is not an
        // object, or that lacks a numeric timestamp, raises a ClassCastException or
        // NullPointerException here.
        String schema = (String) value.get("schema");
        Number timestamp = (Number) value.get("timestamp");
        // -1L fills the third field of every SchemaDataUpdate built here.
        map.put(schema, new GviSchemaDataUpdateReportQuery.SchemaDataUpdate(schema, timestamp.longValue(), -1L));
      }
    }

    return new GviSchemaDataUpdateReportQuery(dsParams, uuid, longPolling, map);
  }

  // endregion

  // #########################################
  // utils
  // #########################################

  // region parseAction

  private static GviConstants.Action parseAction(DorveFenGviServerRequestParams httpParams) throws GviQueryParserException {
    // The action name must match a GviConstants.Action constant exactly, case included. Example:
    // action=getCubes selects getCubes; action=GetCubes or an empty action throws unknown query
    // type; no action but an mdx parameter selects executeMdx; neither present throws missing
    // query type.
    String actionName = getHttpParam(httpParams, GviConstants.Param.action);
    if (actionName == null) {
      // a request without action but with an mdx parameter is an executeMdx
      if (getHttpParam(httpParams, GviConstants.Param.mdx) == null) {
        throw new GviQueryParserException("missing query type (i.e., 'action' HTTP params)");
      }
      return GviConstants.Action.executeMdx;
    }

    try {
      return GviConstants.Action.valueOf(actionName);
    } catch (IllegalArgumentException ex) {
      throw new GviQueryParserException("unknown query type '" + actionName + "' (i.e., 'action' HTTP params)");
    }
  }

  // endregion

  // region getHttpParam

  public static String getHttpParam(DorveFenGviServerRequestParams httpParams, GviConstants.Param param) {
    // Looks up the raw value by the enum constant's name, with no trimming or emptiness check. It
    // is public, unlike the other helpers.
    return httpParams.getParamValue(param.name());
  }

  // endregion

  // region parseRequestUuid

  private static String parseRequestUuid(DorveFenGviServerRequestParams httpParams) {
    // A client-supplied uuid is used as is; only when it is absent is a random UUID generated, so
    // the result is never null. An empty value is not null and is returned unchanged.
    @Nullable
    String uuid = getHttpParam(httpParams, GviConstants.Param.uuid);

    if (uuid == null) {
      return UUID.randomUUID().toString();
    }

    return uuid;
  }

  // endregion

  // region parseParam

  private static String parseParam(DorveFenGviServerRequestParams httpParams,
                                   GviConstants.Action query,
                                   GviConstants.Param param) throws GviQueryParserException {
    // The shared rule for mandatory values: null and empty both throw, and the message names the
    // parameter and the action.
    String value = getHttpParam(httpParams, param);

    if (CdStringUtils.isEmpty(value)) {
      throw new GviQueryParserException("missing HTTP parameter '" + param + "' for query '" + query.name() + "'");
    }

    return value;
  }

  // endregion

  // region parseBooleanParam

  private static boolean parseBooleanParam(DorveFenGviServerRequestParams httpParams,
                                           GviConstants.Action query,
                                           GviConstants.Param param) throws GviQueryParserException {
    // Example: true or TRUE give true; false, yes or 1 give false; absent or empty throws through
    // parseParam.
    String value = parseParam(httpParams, query, param);
    return Boolean.valueOf(value);
  }

  // endregion

  // region parseOptionalParamArr

  private static String[] parseOptionalParamArr(DorveFenGviServerRequestParams httpParams,
                                                GviConstants.Action query,
                                                GviConstants.Param param) throws GviQueryParserException {

    // Returns an empty array, never null, for an absent or empty value. A present value must be a
    // JSON array of JSON strings. Example: ["a","b"] gives a, b; [] gives an empty array; "a"
    // throws not an array; ["a",2] throws at the second element.
    String value = getHttpParam(httpParams, param);
    if (CdStringUtils.isEmpty(value)) {
      return new String[0];
    }

    JsonValue json = new JsonParser().parse(value);
    if (json instanceof JsonArray arr) {
      String[] values = new String[arr.getSize()];
      for (int ii = 0; ii < values.length; ii++) {

        JsonValue element = arr.getElement(ii);
        if (element instanceof JsonString) {
          values[ii] = ((JsonString) element).getValue();
        } else {
          throw new GviQueryParserException("parameter '" + param + "' : not an array of a strings");
        }
      }

      return values;
    } else {
      throw new GviQueryParserException("parameter '" + param + "' : not an array");
    }
  }

  // endregion

  // region parseOptionalParamArrX

  @Nullable
  private static String[] parseOptionalParamArrX(DorveFenGviServerRequestParams httpParams,
                                                 GviConstants.Action query,
                                                 GviConstants.Param param) throws GviQueryParserException {
    // Same decoding as parseOptionalParamArr, but it returns null both for an absent or empty
    // value and for an empty JSON array, so callers see either null or a non-empty array.
    String value = getHttpParam(httpParams, param);
    if (CdStringUtils.isEmpty(value)) {
      return null;
    }

    JsonValue json = new JsonParser().parse(value);
    if (json instanceof JsonArray arr) {
      String[] values = new String[arr.getSize()];
      for (int ii = 0; ii < values.length; ii++) {

        JsonValue element = arr.getElement(ii);
        if (element instanceof JsonString) {
          values[ii] = ((JsonString) element).getValue();
        } else {
          throw new GviQueryParserException("parameter '" + param + "' : not an array of a strings");
        }
      }

      if (values.length == 0) {
        return null;
      } else {
        return values;
      }
    } else {
      throw new GviQueryParserException("parameter '" + param + "' : not an array");
    }
  }

  // endregion

  // region parseOptionalVersionParam

  @Nullable
  private static CdVersion parseOptionalVersionParam(DorveFenGviServerRequestParams httpParams,
                                                     GviConstants.Action query,
                                                     GviConstants.Param param) throws GviQueryParserException {

    // Absent or empty gives null, which both version checks in this class treat like an older
    // client; any other text is handed to CdVersion.create.
    String value = getHttpParam(httpParams, param);
    if (CdStringUtils.isEmpty(value)) {
      return null;
    }

    CdVersion version = CdVersion.create(value);

    return version;
  }

  // endregion

  // region parseOptionalParam

  @Nullable
  private static String parseOptionalParam(DorveFenGviServerRequestParams httpParams,
                                           GviConstants.Action query,
                                           GviConstants.Param param) throws GviQueryParserException {
    // Turns empty text into null, so callers never receive an empty string from an optional
    // parameter.
    String value = getHttpParam(httpParams, param);

    if (CdStringUtils.isEmpty(value)) {
      return null;
    }

    return value;
  }

  // endregion

  // region parseOptionalBooleanParam

  @Nullable
  private static Boolean parseOptionalBooleanParam(DorveFenGviServerRequestParams httpParams,
                                                   GviConstants.Action query,
                                                   GviConstants.Param param) throws GviQueryParserException {
    // Three results: null when absent or empty, true for a case-insensitive true, and false for
    // any other text.
    String value = getHttpParam(httpParams, param);

    if (CdStringUtils.isEmpty(value)) {
      return null;
    }

    return Boolean.valueOf(value);
  }

  // endregion

  // region parseOptionalBooleanParamEx

  private static boolean parseOptionalBooleanParamEx(DorveFenGviServerRequestParams httpParams,
                                                     GviConstants.Action query,
                                                     GviConstants.Param param,
                                                     boolean defaultValue) throws GviQueryParserException {
    // Like parseOptionalBooleanParam, but it substitutes defaultValue for absent or empty, so a
    // present value such as no yields false even when the default is true.
    String value = getHttpParam(httpParams, param);

    if (CdStringUtils.isEmpty(value)) {
      return defaultValue;
    }

    return Boolean.valueOf(value);
  }

  // endregion

  // region parseOptionalLongParam

  private static Long parseOptionalLongParam(DorveFenGviServerRequestParams httpParams,
                                             GviConstants.Action query,
                                             GviConstants.Param param) throws GviQueryParserException {
    // null when absent or empty; otherwise the value must be a valid long, or parseLong throws.
    String value = getHttpParam(httpParams, param);

    if (CdStringUtils.isEmpty(value)) {
      return null;
    }

    return parseLong(query, param, value);
  }

  // endregion

  // region parseLongParam

  private static long parseLongParam(DorveFenGviServerRequestParams httpParams,
                                     GviConstants.Action query,
                                     GviConstants.Param param) throws GviQueryParserException {
    // Mandatory variant: parseParam rejects absent or empty text before the number is parsed.
    String value = parseParam(httpParams, query, param);

    return parseLong(query, param, value);
  }

  // endregion

  // region parseOptionalIntegerParam

  private static Integer parseOptionalIntegerParam(DorveFenGviServerRequestParams httpParams,
                                                   GviConstants.Action query,
                                                   GviConstants.Param param) throws GviQueryParserException {
    // null when absent or empty; otherwise the value must fit an int, or parseInteger throws.
    String value = getHttpParam(httpParams, param);

    if (CdStringUtils.isEmpty(value)) {
      return null;
    }

    return parseInteger(query, param, value);
  }

  // endregion

  // region parseIntegerParam

  private static int parseIntegerParam(DorveFenGviServerRequestParams httpParams,
                                       GviConstants.Action query,
                                       GviConstants.Param param) throws GviQueryParserException {
    // Mandatory variant: absent or empty text throws a missing-parameter error before the number
    // is parsed.
    String value = parseParam(httpParams, query, param);

    return parseInteger(query, param, value);
  }

  // endregion

  // region parseLong

  private static Long parseLong(GviConstants.Action query,
                                GviConstants.Param param,
                                String value) throws GviQueryParserException {
    try {
      // Example: 123 gives 123 and -5 gives -5, while 1.0, 12abc or 9223372036854775808 throw,
      // with the NumberFormatException message appended.
      return Long.valueOf(value);
    } catch (NumberFormatException ex) {
      throw new GviQueryParserException("Error parsing long HTTP parameter '" + param + "' with value '" + value + "' for query '" + query.name() + "' : " + ex.getMessage());
    }
  }

  // endregion

  // region parseInteger

  private static Integer parseInteger(GviConstants.Action query,
                                      GviConstants.Param param,
                                      String value) throws GviQueryParserException {
    try {
      // Same rule as parseLong within int range: 2147483647 parses, while 2147483648 throws.
      return Integer.valueOf(value);
    } catch (NumberFormatException ex) {
      throw new GviQueryParserException("Error parsing integer HTTP parameter '" + param + "' with value '" + value + "' for query '" + query.name() + "' : " + ex.getMessage());
    }
  }

  // endregion

  // region parseDataFormatParam

  private static GviConstants.DataFormat parseDataFormatParam(DorveFenGviServerRequestParams httpParams,
                                                              GviConstants.Action query,
                                                              GviConstants.Param param) throws GviQueryParserException {
    // Mandatory; the text must name a DataFormat constant exactly, or valueOf throws
    // IllegalArgumentException.
    String value = parseParam(httpParams, query, param);

    return GviConstants.DataFormat.valueOf(value);
  }

  // endregion

  // region parseTableFormatParam

  private static GviConstants.TableFormat parseTableFormatParam(DorveFenGviServerRequestParams httpParams,
                                                                GviConstants.Action query,
                                                                GviConstants.Param param) throws GviQueryParserException {
    // parseOptionalParam already returns null for empty text, so the check below covers absent
    // values, which default to google; any other text must name a TableFormat constant exactly, or
    // valueOf throws IllegalArgumentException.
    String value = parseOptionalParam(httpParams, query, param);

    if (CdStringUtils.isEmpty(value)) {
      return GviConstants.TableFormat.google;
    }

    return GviConstants.TableFormat.valueOf(value);
  }

  // endregion
}
