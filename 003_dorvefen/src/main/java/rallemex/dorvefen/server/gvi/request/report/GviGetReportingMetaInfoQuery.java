/*
 * Answers a GVI request with a one-row data table whose first cell holds a JSON document a
 * reporting client needs: version, features, permissions, editor folders, user, apps, environment,
 * locales, paper formats, AI settings and, optionally, the schema list and one schema's cubes,
 * dimensions, hierarchies, levels, measures, sets and data sources. doExecute calls one setup
 * method per section, each hand-building a JSON fragment with key(...) and str(...), and
 * setupMetaInfoJson joins them. The withoutSchemaInfo flag and the client version decide which
 * sections are filled. Schema detail walks cube, dimension, hierarchy and level in nesting order,
 * passing permissions and a naming context down.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.utils.CdTimeUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.role.OlapRolePermissions;
import rallemex.dorvefen.authorizationx.flat.definition.dashboards.OlapDashboardsFeature;
import rallemex.dorvefen.authorizationx.flat.definition.dashboards.OlapRoleFlatDashboardsProfile;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.hierarchy.OlapBuilderHierarchyUniqueNameStyle;
import rallemex.dorvefen.builder.model.impl.reportquery.OlapReportDataSourceMeta;
import rallemex.dorvefen.enums.OlapLevelType;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportConfigFileType;
import rallemex.dorvefen.gwt.server.reporting.component.OlapReportingComponentConfiguration;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.common.OlapDocsWebReportingHelper;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmoEntityType;
import rallemex.dorvefen.gwt.server.reporting.repository.gizmos.OlapDocsGizmosRepository;
import rallemex.dorvefen.gwt.server.requesthandler.reporting.OlapReportRepositoryRequestContext;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapEngineSessionContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.cube.OlapCubeInfo;
import rallemex.dorvefen.olap.entity.OlapEntitySubType;
import rallemex.dorvefen.olap.entity.cmember.IOlapCalculatedMembers;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.dimension.OlapDimensionMeta;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapCubePermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import rallemex.dorvefen.olap.entity.properties.member.OlapUserDefinedMemberProperty;
import rallemex.dorvefen.olap.eval.evaluator.OlapMdxExecutors;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.eval.set.OlapSetDeclaration;
import rallemex.dorvefen.olap.eval.set.OlapSetInfoEx;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaInfo;
import rallemex.dorvefen.olap.schema.localization.OlapSchemaLocalization;
import rallemex.dorvefen.pub.authentication.IOlapAuthenticationService;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.configuration.DorveFenServerConfiguration;
import rallemex.dorvefen.server.configuration.DorveFenServerProperties;
import rallemex.dorvefen.server.configuration.ai.DorveFenAIConfiguration;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.GviSchemaOlapEngineQuery;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.request.common.errors.GviSchemaNotFoundException;
import rallemex.dorvefen.server.gvi.utils.GviJsonWriter;
import rallemex.dorvefen.server.print.DorveFenPrintComponentConfiguration;
import rallemex.dorvefen.server.repository.Node;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintService;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperRatio;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSize;
import rallemex.dorvefen.server.request.processor.print.paper.DorveFenPaperSizes;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gvi.DorveFenGviServerRequestContext;
import rallemex.dorvefen.server.version.DorveFenServerVersion;
import rallemex.dorvefen.ux.admin.queries.users.UxUserPhotoQueryMeta;
import rallemex.dorvefen.ux.common.app.UxApp;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.url.UxUrlConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Holds only the withoutSchemaInfo flag itself; the schema name returned by getSchema(), the data
 * source parameters and the client version read by isReportingMF all live in the
 * GviSchemaOlapEngineQuery base.
 */
public class GviGetReportingMetaInfoQuery extends GviSchemaOlapEngineQuery
{
    /**
     * When true, no schema list and no schema detail are produced, and the general sections are
     * always filled because skip is then false.
     */
    private final boolean withoutSchemaInfo;

    /**
     * schema may be null; doExecute then leaves the schemaInfo key out of the result instead of
     * looking a schema up.
     */
    public GviGetReportingMetaInfoQuery(DataSourceParameters dsParameters, String uuid, @Nullable String schema, boolean withoutSchemaInfo, boolean withWidgetTemplates)
    {
        super(dsParameters, uuid, schema);
        this.withoutSchemaInfo = withoutSchemaInfo;
    }

    /**
     * Answers true for every instance, whatever flags were passed to the constructor.
     */
    @Override
    public boolean isForMdxConsole()
    {
        return true;
    }

    @Override
    public String getUserFriendlyTypeName()
    {
        return "GVI Get Reporting Meta Info";
    }

    /**
     * True only when the base-class version is set and compares at least V_8_0_0; a null version
     * therefore selects the older, non-MF output format. This flag drives both the skip decision
     * and, through isFixingNameCaption, the name and caption layout.
     */
    protected boolean isReportingMF()
    {
        return version != null && version.isGreaterOrEqual(CdVersion.V_8_0_0);
    }

    /**
     * Tied to isReportingMF: when true, dimensions, hierarchies, levels and measures emit a stable
     * name plus a separate localized caption, and measure groups carry captions; otherwise the
     * localized caption is written under "name" and no caption key appears.
     */
    protected boolean isFixingNameCaption()
    {
        return isReportingMF();
    }

    /**
     * Builds every general section first, then the schema parts, then wraps the joined JSON in a
     * DataTable. The three cases: withoutSchemaInfo true gives skip false, so general sections are
     * filled while schemas, cubes and schema stay null; an MF client asking for schema info gets
     * skip true, empty general sections, null schema and cube lists, and schema detail; a non-MF
     * client asking for schema info gets everything.
     */
    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException
    {
        final DorveFenServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
        // The print configuration may be null; both paper sections accept null and then return an
        // empty array.
        final DorveFenPrintComponentConfiguration printConfiguration = requestContext.getPrintConfiguration();
        final OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();

        // skip is true only for an MF client that also asks for schema info, so such a client
        // receives real content only under schemaInfo and placeholders elsewhere.
        final boolean skip = isReportingMF() && !withoutSchemaInfo;
        if (OlapLoggers.GVI_REQUEST_META.isInfoEnabled())
        {
            OlapLoggers.GVI_REQUEST_META.info("[GVI] reporting meta-info [withoutSchemaInfo:" + withoutSchemaInfo + "] [schema:" + getSchema() + "] [skip:" + skip + "] [print:" + (printConfiguration != null) + "]");
        }

        // Each setup method returns "{}" or "[]" when skip is true, so the joined object keeps all
        // its keys even when they are empty.
        final String versionJson = setupVersionJson(skip);
        final String featuresJson = setupFeaturesJson(requestContext, skip);
        final String appPermsJson = setupAppPermsJson(queryContext, skip);
        final String editorInfoJson = setupGizmoEditorInfoJson(queryContext, OlapDocsGizmoEntityType.DASHBOARD, skip);
        final String appEditorInfoJson = setupGizmoEditorInfoJson(queryContext, OlapDocsGizmoEntityType.APPLICATION, skip);
        final String gadgetEditorInfoJson = setupGizmoEditorInfoJson(queryContext, OlapDocsGizmoEntityType.GADGET, skip);

        final String userJson = setupUserJson(queryContext, skip);
        final String consoleJson = setupConsoleJson(queryContext, skip);
        final String appsJson = setupAppsJson(queryContext, skip);
        final String envJson = setupEnvJson(queryContext, skip);
        final String localesJson = setupLocalesJson(queryContext, skip);
        final String paperSizesJson = setupPaperSizesJson(printConfiguration, skip);
        // Paper ratios use isReportingMF() rather than skip, so an MF client gets an empty ratio
        // list even when withoutSchemaInfo is true and every other section is filled.
        final String paperRatiosJson = setupPaperRatiosJson(printConfiguration, isReportingMF());

        final String schemasJson;
        final String cubesJson;
        final String schemaJson;

        // Null fragments are appended by StringBuilder as the text null, so the client sees
        // "schemasInfo":null and "cubesInfo":null instead of missing keys.
        if (withoutSchemaInfo)
        {
            schemasJson = null;
            cubesJson = null;
            schemaJson = null;
        }
        else
        {
            // An MF client never receives the schema and cube lists; only a non-MF client triggers
            // the authorized-schema lookup.
            if (isReportingMF())
            {
                schemasJson = null;
                cubesJson = null;
            }
            else
            {
                if (OlapLoggers.GVI_REQUEST_META.isInfoEnabled())
                {
                    OlapLoggers.GVI_REQUEST_META.info("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving schema/cube list");
                }
                // Only schemas the current engine request context is authorized for are listed;
                // the same list feeds both the schema names and the per-schema cube lists, so the
                // two arrays line up.
                final List<OlapSchemaInfo> allSchemas = getAuthorizedSchemaInfos(olapEngineRequestContext);
                if (OlapLoggers.GVI_REQUEST_META.isInfoEnabled())
                {
                    OlapLoggers.GVI_REQUEST_META.info("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving schema/cube list completed");
                }

                schemasJson = setupSchemasJson(allSchemas);
                cubesJson = setupCubesJson(allSchemas);
            }

            if (OlapLoggers.GVI_REQUEST.isInfoEnabled())
            {
                OlapLoggers.GVI_REQUEST.info("[GVI] reporting meta-info [schema:" + getSchema() + "] setup JSON");
            }

            // With no schema named, schemaJson stays null and setupMetaInfoJson omits schemaInfo;
            // a named schema that cannot be found makes setupSchemaJson throw
            // GviSchemaNotFoundException, which ends the request before the table is built.
            schemaJson = getSchema() == null ? null : setupSchemaJson(olapEngineRequestContext).asString();
        }

        // The AI section is computed last but setupMetaInfoJson still places it first; the
        // evaluation order here does not affect key order in the output.
        final String aiJson = setupAIJson(requestContext, skip);
        final String metaInfoJson = setupMetaInfoJson(aiJson, consoleJson, appsJson, envJson, localesJson,
                versionJson, featuresJson, appPermsJson, editorInfoJson, appEditorInfoJson, gadgetEditorInfoJson,
                userJson, paperSizesJson, paperRatiosJson, schemasJson, cubesJson, schemaJson);

        if (OlapLoggers.GVI_REQUEST.isInfoEnabled())
        {
            OlapLoggers.GVI_REQUEST.info("[GVI] reporting meta-info [schema:" + getSchema() + "] setup data-table");
        }

        // Two text columns are declared; the single row fills meta-info with the joined JSON and
        // always sends widget-templates as an empty string.
        final DataTable table = new DataTable();
        table.addColumn(new ColumnDescription("meta-info", ValueType.TEXT, "Meta. Info"));
        table.addColumn(new ColumnDescription("widget-templates", ValueType.TEXT, "Widget Templates"));

        final TableRow row = new TableRow();
        row.addCell(metaInfoJson);
        row.addCell("");
        table.addRow(row);

        if (OlapLoggers.GVI_REQUEST.isInfoEnabled())
        {
            OlapLoggers.GVI_REQUEST.info("[GVI] reporting meta-info [schema:" + getSchema() + "] completed");
        }

        return new GviDataTableResponse(queryContext, dsParameters, table);
    }

    /**
     * Writes the "active" flag always and the timeout, prompts and model only when AI is active.
     * Example: an inactive configuration yields an object with just active set to false, so a
     * client cannot rely on the other keys. requestTimeoutS is written as a bare number, the other
     * values through str(...).
     */
    private String setupAIJson(DorveFenServerRequestContext requestContext, boolean skip)
    {
        if (skip)
        {
            return "{}";
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        final DorveFenAIConfiguration ai = requestContext.getAIConfiguration();
        sb.append(key("active")).append(":").append(ai.isActive());
        if (ai.isActive())
        {
            sb.append(",").append(key("requestTimeoutS")).append(":").append(ai.getRequestTimeoutS());
            sb.append(",").append(key("systemPrompt")).append(":").append(str(ai.getSystemPrompt()));
            sb.append(",").append(key("initialPrompt")).append(":").append(str(ai.getInitialPrompt()));
            sb.append(",").append(key("initialPromptPage0")).append(":").append(str(ai.getInitialPromptPage0()));
            sb.append(",").append(key("model")).append(":").append(str(ai.getModel()));
        }
        sb.append("}");
        return sb.toString();
    }

    /**
     * Repository context for docs lookups is built from the server request context and the client
     * version; setupGizmoEditorInfoJson creates a fresh one for each entity type it handles.
     */
    @Override
    protected IOlapDocsRequestContext createRepositoryContext(GviQueryContext queryContext)
    {
        final DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
        return new OlapReportRepositoryRequestContext(serverRequestContext, version, null);
    }

    /**
     * Resolves the docs repository through the application context, keyed by this query's runtime
     * context; called once per gizmo entity type.
     */
    @Override
    protected OlapDocsRepository getDocsRepository(GviQueryContext queryContext)
    {
        final DorveFenServerRequestContext serverRequestContext = queryContext.getDorveFenServerRequestContext();
        return serverRequestContext.getApplicationContext().getDocsRepository(queryContext.asRuntimeContext());
    }

    /**
     * Joins the pre-built fragments verbatim, without parsing or checking them, so each fragment
     * must already be valid JSON or the text null. Every fixed key is followed by a comma written
     * right after its value; schemaInfo alone is conditional and therefore brings its own leading
     * comma, which keeps the object free of trailing commas whether or not it is present.
     */
    private String setupMetaInfoJson(String aiJson,
                                     String consoleJson,
                                     String appsJson,
                                     String envJson,
                                     String localesJson,
                                     String versionInfoJson,
                                     String featuresJson,
                                     String appPermsJson,
                                     String editorInfoJson,
                                     String appEditorInfoJson,
                                     String gadgetEditorInfoJson,
                                     String userInfoJson,
                                     String paperSizesJson,
                                     String paperRatiosJson,
                                     String schemasInfoJson, String cubesInfoJson, @Nullable String schemaInfoJson)
    {
        final StringBuilder sb = new StringBuilder();

        sb.append("{");
        sb.append(key("aiInfo")).append(":").append(aiJson).append(",");
        sb.append(key("consoleInfo")).append(":").append(consoleJson).append(",");
        sb.append(key("appsInfo")).append(":").append(appsJson).append(",");
        sb.append(key("envInfo")).append(":").append(envJson).append(",");
        sb.append(key("localesInfo")).append(":").append(localesJson).append(",");
        sb.append(key("versionInfo")).append(":").append(versionInfoJson).append(",");
        sb.append(key("features")).append(":").append(featuresJson).append(",");
        sb.append(key("appPerms")).append(":").append(appPermsJson).append(",");
        sb.append(key("editorInfo")).append(":").append(editorInfoJson).append(",");
        sb.append(key("appEditorInfo")).append(":").append(appEditorInfoJson).append(",");
        sb.append(key("gadgetEditorInfo")).append(":").append(gadgetEditorInfoJson).append(",");
        sb.append(key("userInfo")).append(":").append(userInfoJson).append(",");
        sb.append(key("paperSizes")).append(":").append(paperSizesJson).append(",");
        sb.append(key("paperRatios")).append(":").append(paperRatiosJson).append(",");
        sb.append(key("schemasInfo")).append(":").append(schemasInfoJson).append(",");
        sb.append(key("cubesInfo")).append(":").append(cubesInfoJson);
        if (schemaInfoJson != null)
        {
            sb.append(",");
            sb.append(key("schemaInfo")).append(":").append(schemaInfoJson);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Describes the server's own version from DorveFenServerVersion, not the client version held
     * by the base query; raw is a quoted string while major, minor and patch are bare numbers.
     */
    private String setupVersionJson(boolean skip)
    {
        if (skip)
        {
            return "{}";
        }

        final CdVersion version = DorveFenServerVersion.get();

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(key("raw")).append(":").append(str(version.asString())).append(",");
        sb.append(key("major")).append(":").append(version.major()).append(",");
        sb.append(key("minor")).append(":").append(version.minor()).append(",");
        sb.append(key("patch")).append(":").append(version.patch());
        sb.append("}");

        return sb.toString();
    }

    /**
     * Combines constant capability flags with values read from reporting configuration,
     * authentication, print service, server properties and MDX executor limits. The optional keys
     * sessionLess, configurationType and logoutRedirectUrl each carry their own trailing comma and
     * come before the fixed keys, so their absence never leaves a stray comma; printTimeout,
     * written last, carries a leading comma instead.
     */
    private String setupFeaturesJson(DorveFenServerRequestContext requestContext, boolean skip)
    {
        if (skip)
        {
            return "{}";
        }

        final DorveFenServerApplicationContext appContext = requestContext.getApplicationContext();
        final DorveFenServerConfiguration conf = appContext.getConfiguration();
        final OlapReportingComponentConfiguration reporting = conf.getReportingConfiguration();
        // The reporting configuration may be absent; configurationType is then null and its key is
        // omitted.
        final OlapReportConfigFileType configurationType = reporting != null ? reporting.getConfigurationType() : null;

        final IOlapAuthenticationService authentication = appContext.getAuthenticationService();
        final String logoutRedirectUrl = authentication.getLogoutRedirectUrl();

        final DorveFenPrintService printService = requestContext.getPrintService();
        // The print service and its configuration may each be missing; any null along this chain
        // leaves printTimeout null and removes that key.
        final DorveFenPrintComponentConfiguration printConfiguration = printService != null ? printService.getConfiguration() : null;
        final Integer printTimeout = printConfiguration != null ? printConfiguration.getTimeout() : null;

        final DorveFenServerProperties props = requestContext.getServerProperties();
        final boolean reportPivotTableColWidthAuto = props.getReportPivotTableColWidthAuto();
        final boolean reportPivotTableTopHeaderWrap = props.getReportPivotTableTopHeaderWrap();

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        // sessionLess is only ever written as true; a session-bound request simply omits the key.
        if (requestContext.isSessionLess())
        {
            sb.append(key("sessionLess")).append(":").append(true).append(",");
        }
        if (configurationType != null)
        {
            sb.append(key("configurationType")).append(":").append(str(configurationType.name())).append(",");
        }
        if (CdStringUtils.isNotEmpty(logoutRedirectUrl))
        {
            sb.append(key("logoutRedirectUrl")).append(":").append(str(logoutRedirectUrl)).append(",");
        }
        sb.append(key("withValidateMember")).append(":").append(true).append(",");
        sb.append(key("withGizmos")).append(":").append(true).append(",");
        sb.append(key("withGadgets")).append(":").append(true).append(",");
        sb.append(key("pivotTableColWidthAuto")).append(":").append(reportPivotTableColWidthAuto).append(",");
        sb.append(key("reportPivotTableTopHeaderWrap")).append(":").append(reportPivotTableTopHeaderWrap).append(",");
        // These four entries are constant string values the client reads as capability markers;
        // none depends on request state.
        sb.append(key("neutralElement")).append(":").append(str("1")).append(",");
        sb.append(key("moveReport")).append(":").append(str("1")).append(",");
        sb.append(key("reportNames")).append(":").append(str("listReportNamesX")).append(",");
        sb.append(key("reportPaths")).append(":").append(str("array")).append(",");
        // The four tidy limits are the session's MDX executor maxima queried with a null argument
        // and written as bare integers.
        final OlapEngineSessionContext session = requestContext.getOlapEngineRequestContext().getSessionContext();
        final OlapMdxExecutors executors = session.getMdxExecutors();
        final int tidyMaterializedAxisTupleCount = executors.getTidyMaterializedAxisTupleCountMax(null);
        final int tidyRowCount = executors.getTidyRowCountMax(null);
        final int tidyColumnCount = executors.getTidyColumnCountMax(null);
        final int tidyCellCount = executors.getTidyCellCountMax(null);
        sb.append(key("tidyMaterializedAxisTupleCount")).append(":").append(tidyMaterializedAxisTupleCount).append(",");
        sb.append(key("tidyRowCount")).append(":").append(tidyRowCount).append(",");
        sb.append(key("tidyColumnCount")).append(":").append(tidyColumnCount).append(",");
        sb.append(key("tidyCellCount")).append(":").append(tidyCellCount).append(",");
        sb.append(key("maxFormContentSize")).append(":").append(appContext.getHttpMaxFormContentSize()).append(",");
        sb.append(key("printWithMultiPartFormData")).append(":").append(true);
        if (printTimeout != null)
        {
            sb.append(",").append(key("printTimeout")).append(":").append(printTimeout);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Writes the powered-by text, whether printing on the server is possible, and the dashboard
     * features denied to the current role. printServer is false both when there is no print
     * service and when the service reports print on server as unavailable.
     */
    private String setupAppPermsJson(GviQueryContext queryContext, boolean skip)
    {
        if (skip)
        {
            return "{}";
        }

        final DorveFenServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
        final DorveFenPrintService service = requestContext.getPrintService();
        final boolean printService = service != null && service.isPrintOnServerAvailable();

        final String poweredBy = requestContext.getPoweredBy();

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(key("meta")).append(":").append(str(poweredBy));
        sb.append(",").append(key("printServer")).append(":").append(printService);

        final OlapRolePermissions perms = requestContext.getCurrentPermissions();
        final OlapRoleFlatDashboardsProfile dashboards = perms.getDashboardsPermissions();
        // Denied features are copied into a list so they can be indexed; they are written as enum
        // names in the collection's iteration order, with a comma before every element after the
        // first, so an empty set gives deniedFeatures:[].
        final List<OlapDashboardsFeature> features = new ArrayList<>(dashboards.getDeniedFeatures());
        sb.append(",").append(key("editor")).append(":").append("{").append(key("deniedFeatures")).append(":[");
        for (int ff = 0; ff < features.size(); ff++)
        {
            final OlapDashboardsFeature feature = features.get(ff);
            if (ff > 0)
            {
                sb.append(",");
            }
            sb.append(str(feature.name()));
        }
        // Closes the deniedFeatures array and the editor object, then the outer object.
        sb.append("]}");
        sb.append("}");

        return sb.toString();
    }

    /**
     * Appends one named folder entry with its display caption and path, and returns whether the
     * next entry needs a leading comma. A null path appends nothing and returns addComma
     * unchanged. Trace: a first call with addComma false and a path writes the entry without a
     * comma and returns true, so the next call prefixes a comma.
     */
    private boolean addDirInfo(StringBuilder sb, boolean addComma, String name, String caption, @Nullable String path)
    {
        if (path != null)
        {
            if (addComma)
            {
                sb.append(",");
            }
            sb.append(key(name)).append(":").append("{").append(key("name")).append(":").append(str(caption)).append(",").append(key("path")).append(":").append(str(path)).append("}");
            return true;
        }

        return addComma;
    }

    /**
     * Lists the folders an editor of the given gizmo type may open: the shared folder, the user's
     * own drive and, for doc administrators only, the users folder, each with a translated
     * caption. doExecute calls it for dashboards, applications and gadgets, giving three separate
     * objects.
     */
    private String setupGizmoEditorInfoJson(GviQueryContext queryContext, OlapDocsGizmoEntityType type, boolean skip)
    {
        if (skip)
        {
            return "{}";
        }

        final OlapEngineRequestContext requestContext = queryContext.getOlapEngineRequestContext();
        final OlapBabylonService babylonService = requestContext.getBabylonService();
        final IOlapDocsRequestContext repositoryContext = createRepositoryContext(queryContext);
        final OlapDocsRepository repository = getDocsRepository(queryContext);
        final OlapDocsGizmosRepository gizmos = repository.asGizmosRepository(type);

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        try
        {
            boolean addComma = false;

            // The shared and users folders are expressed relative to the type's gizmo root and
            // then mapped to the repository's logical simple path, so the client receives a
            // repository-style path rather than a storage path.
            final Node root = gizmos.gizmosRoot(repositoryContext);

            final Node node = gizmos.gizmosRootShared(repositoryContext);
            final OlapPath path = node.getPath().relativeTo(root.getPath());
            final String sPath = repository.toLogicalSimplePath(repositoryContext, false, path.toSimplePath());
            addComma = addDirInfo(sb, addComma, "shared", babylonService.translate("docsShared"), sPath);

            final String myDrivePath = "myDrive:";
            // The personal drive uses a fixed logical path and no lookup, so it is present
            // whenever the shared-folder lookup before it succeeded.
            addComma = addDirInfo(sb, addComma, "myDrive", babylonService.translate("docsMyDrive"), "myDrive:");

            // Only doc administrators see the users folder; for anyone else the object holds at
            // most shared and myDrive.
            if (repositoryContext.isDocAdministrator())
            {
                final Node usersRoot = gizmos.gizmosRoot(repositoryContext);

                final Node usersNode = gizmos.gizmosRootUsers(repositoryContext);
                final OlapPath usersPath = usersNode.getPath().relativeTo(usersRoot.getPath());
                final String usersSPath = repository.toLogicalSimplePath(repositoryContext, false, usersPath.toSimplePath());
                addComma = addDirInfo(sb, addComma, "users", babylonService.translate("docsUsers"), usersSPath);
            }
        }
        catch (OlapDocsErrorException ex)
        {
            // A docs failure is logged and the object is closed with whatever entries were already
            // written; each entry is appended whole after its lookups, so the result stays
            // well-formed. A failure during the shared lookup therefore yields an empty object.
            OlapLoggers.GVI_REQUEST_META.error("[GVI] could not retrieve " + type + " editor folders", ex);
        }
        sb.append("}");

        return sb.toString();
    }

    /**
     * Describes the current user: revision and photo URL, optional tenant, name, role,
     * authentication type, locale with its number separators, the dashboard permission strings
     * and, depending on role and application permissions, admin and MDX console markers. The
     * mandatory revision comes first and every later key carries a leading comma, so commas stay
     * balanced whichever optional keys appear.
     */
    private String setupUserJson(GviQueryContext queryContext, boolean skip)
    {
        if (skip)
        {
            return "{}";
        }

        final OlapEngineRequestContext engineReqContext = queryContext.getOlapEngineRequestContext();

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        final DorveFenGviServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
        final DorveFenServerSessionContext sessionContext = requestContext.getSessionContext();
        final DorveFenServerApplicationContext applicationContext = sessionContext.getApplicationContext();
        // The same revision string is written on its own and passed into the photo query URL, so
        // both change together when the application's user revision changes.
        final String revision = getUserRevision(applicationContext);
        sb.append(key("revision")).append(":").append(str(revision));

        final UxUrl userPhoto = UxUserPhotoQueryMeta.UserPhoto.createQueryUrl(engineReqContext.getUserName(), revision);
        sb.append(",").append(key("photo")).append(":").append(str(userPhoto.toUrl()));

        // The tenant key is written only when the engine request context has a user tenant.
        final OlapTenant userTenant = engineReqContext.getUserTenant();
        if (userTenant != null)
        {
            sb.append(",").append(key("tenant")).append(":").append(str(userTenant.getName()));
        }

        sb.append(",").append(key("name")).append(":").append(str(engineReqContext.getUserName()));
        sb.append(",").append(key("role")).append(":").append(str(engineReqContext.getUserRoleName()));

        final String authType = engineReqContext.getUser().getAuthType();
        sb.append(",").append(key("authType")).append(":").append(str(authType));

        // Separators come from the session's user locale after getLocaleForFormattingNumeric, so
        // they can differ from what DecimalFormatSymbols gives for the raw locale.
        final Locale locale = engineReqContext.getSessionContext().getUserLocale();
        sb.append(",").append(key("locale")).append(":").append(str(locale.toString()));
        final Separators separators = Separators.getSeparators(engineReqContext, locale);
        sb.append(",").append(key("decimalSeparator")).append(":").append(str(separators.decimalSeparator));
        sb.append(",").append(key("thousandSeparator")).append(":").append(str(separators.thousandSeparator));

        final OlapRoleApplicationPermissions perms = engineReqContext.getApplicationPermissions();
        final String dashboard = perms.getDashboardJavascriptInfo();
        sb.append(",").append(key("perms")).append(":").append(str(dashboard));
        // Either administrator flag adds the fixed adminPerms value "editor"; with neither, the
        // key is absent.
        if (requestContext.isAdministrator() || requestContext.isDocAdministrator())
        {
            sb.append(",").append(key("adminPerms")).append(":").append(str("editor"));
        }

        final String dashboardNote = perms.getDashboardNoteJavascriptInfo();
        sb.append(",").append(key("notePerms")).append(":").append(str(dashboardNote));

        final String dashboardSnapshot = perms.getDashboardSnapshotJavascriptInfo();
        sb.append(",").append(key("snapshotPerms")).append(":").append(str(dashboardSnapshot));

        final String pageComponents = perms.getDashboardPageComponentsJavascriptInfo();
        sb.append(",").append(key("pageComponents")).append(":").append(str(pageComponents));

        final String application = perms.getDashboardApplicationJavascriptInfo();
        sb.append(",").append(key("applicationPerms")).append(":").append(str(application));

        final String themes = perms.getDashboardThemesJavascriptInfo();
        sb.append(",").append(key("themePerms")).append(":").append(str(themes));

        final String widgetTemplates = perms.getDashboardWidgetTemplatesJavascriptInfo();
        sb.append(",").append(key("widgetTemplatesPerms")).append(":").append(str(widgetTemplates));

        final String localizations = perms.getDashboardLocalizationsJavascriptInfo();
        sb.append(",").append(key("localizationsPerms")).append(":").append(str(localizations));

        final String dataSources = perms.getDashboardDataSourcesJavascriptInfo();
        sb.append(",").append(key("dataSourcesPerms")).append(":").append(str(dataSources));

        // discussionsPerms is an object holding a single mode entry whose value is whatever
        // discussions(...) returns, including null when discussions are not licensed.
        sb.append(",").append(key("discussionsPerms")).append(":{");
        final String mode = discussions(queryContext);
        sb.append(key("mode")).append(":").append(str(mode));
        sb.append("}");

        final String gadget = perms.getGadgetJavascriptInfo();
        sb.append(",").append(key("gadgetPerms")).append(":").append(str(gadget));

        // mdxConsolePerms appears only when the MDX IDE permission is granted, always with the
        // fixed value "writer".
        if (perms.isMdxIdeEnabled())
        {
            sb.append(",").append(key("mdxConsolePerms")).append(":").append(str("writer"));
        }

        sb.append("}");

        return sb.toString();
    }

    private String getUserRevision(DorveFenServerApplicationContext applicationContext)
    {
        return applicationContext.getUserRevision();
    }

    /**
     * Returns null as soon as discussions are not licensed for this query context, before any
     * permission lookup; otherwise the role's discussion permission string from the application
     * permissions.
     */
    private String discussions(GviQueryContext queryContext)
    {
        final boolean licensed = queryContext.isDiscussionsLicensed();
        if (!licensed)
        {
            return null;
        }

        final OlapEngineRequestContext engineReqContext = queryContext.getOlapEngineRequestContext();
        final OlapRoleApplicationPermissions perms = engineReqContext.getApplicationPermissions();

        return perms.getDashboardDiscussionJavascriptInfo();
    }

    /**
     * Writes one object per configured paper size; a missing print configuration or missing paper
     * sizes yields an empty array. The paper name is used both as id and as name, dimensions and
     * margins come from the Ex getters as bare values, and the unit is a string.
     */
    private String setupPaperSizesJson(@Nullable DorveFenPrintComponentConfiguration conf, boolean skip)
    {
        if (skip)
        {
            return "[]";
        }

        final List<DorveFenPaperSize> papers;
        if (conf != null)
        {
            final DorveFenPaperSizes paperSizes = conf.getPaperSizes();
            papers = paperSizes != null ? paperSizes.getPaperSizes() : Collections.emptyList();
        }
        else
        {
            papers = Collections.emptyList();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int ii = 0; ii < papers.size(); ii++)
        {
            final DorveFenPaperSize paper = papers.get(ii);
            if (ii > 0)
            {
                sb.append(",");
            }

            sb.append("{").append(key("id")).append(":").append(str(paper.getName())).append(",")
                    .append(key("name")).append(":").append(str(paper.getName())).append(",")
                    .append(key("width")).append(":").append(paper.getWidthEx()).append(",")
                    .append(key("height")).append(":").append(paper.getHeightEx()).append(",")
                    .append(key("marginTop")).append(":").append(paper.getMarginTopEx()).append(",")
                    .append(key("marginBottom")).append(":").append(paper.getMarginBottomEx()).append(",")
                    .append(key("marginLeft")).append(":").append(paper.getMarginLeftEx()).append(",")
                    .append(key("marginRight")).append(":").append(paper.getMarginRightEx()).append(",")
                    .append(key("units")).append(":").append(str(paper.getUnit()))
                    .append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Follows the same fallback as paper sizes: no configuration or no paper sizes gives []. Each
     * ratio becomes a quoted name plus a bare ratio value.
     */
    private String setupPaperRatiosJson(@Nullable DorveFenPrintComponentConfiguration conf, boolean skip)
    {
        if (skip)
        {
            return "[]";
        }

        final List<DorveFenPaperRatio> ratios;
        if (conf != null)
        {
            final DorveFenPaperSizes papers = conf.getPaperSizes();
            ratios = papers != null ? papers.getRatios() : new ArrayList<>();
        }
        else
        {
            ratios = new ArrayList<>();
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int ii = 0; ii < ratios.size(); ii++)
        {
            final DorveFenPaperRatio ratio = ratios.get(ii);
            if (ii > 0)
            {
                sb.append(",");
            }

            sb.append("{");
            sb.append(key("name")).append(":").append(str(ratio.getName())).append(",");
            sb.append(key("ratio")).append(":").append(ratio.getRatio());
            sb.append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Turns the authorized schema list into an array where uniqueName and name both hold the
     * schema name. needComma stays false until the first element is written, so an empty list
     * gives [].
     */
    private String setupSchemasJson(List<OlapSchemaInfo> allSchemas)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean needComma = false;
        for (OlapSchemaInfo schema : allSchemas)
        {
            if (needComma)
            {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("uniqueName")).append(":").append(str(schema.getName())).append(",");
            sb.append(key("name")).append(":").append(str(schema.getName()));
            sb.append("}");
            needComma = true;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Groups cubes by schema: one object per schema with its name and a nested cube array from the
     * overload below, in the same order as setupSchemasJson.
     */
    private String setupCubesJson(List<OlapSchemaInfo> allSchemas)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean needComma = false;
        for (OlapSchemaInfo schema : allSchemas)
        {
            if (needComma)
            {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("schema")).append(":").append(str(schema.getName())).append(",");
            sb.append(key("cubes")).append(":");
            setupCubesJson(sb, schema.getCubes());
            sb.append("}");
            needComma = true;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Appends one schema's cube array straight into the caller's builder; each cube repeats its
     * name as uniqueName and name and adds its caption.
     */
    private void setupCubesJson(StringBuilder sb, List<OlapCubeInfo> cubes)
    {
        sb.append("[");
        for (int idx = 0; idx < cubes.size(); idx++)
        {
            final OlapCubeInfo cube = cubes.get(idx);
            if (idx > 0)
            {
                sb.append(",");
            }
            sb.append("{");
            sb.append(key("uniqueName")).append(":").append(str(cube.getName())).append(",");
            sb.append(key("name")).append(":").append(str(cube.getName())).append(",");
            sb.append(key("caption")).append(":").append(str(cube.getCaption()));
            sb.append("}");
        }
        sb.append("]");
    }

    /**
     * Shared lookup for the isApp... checks below; each call goes back to the engine request
     * context for the role's application permissions.
     */
    private OlapRoleApplicationPermissions getApplicationPermissions(GviQueryContext queryContext)
    {
        final OlapEngineRequestContext engineRequestContext = queryContext.getOlapEngineRequestContext();
        return engineRequestContext.getApplicationPermissions();
    }

    /**
     * The admin app counts as enabled when any one of monitoring, alert or report doc management
     * is permitted.
     */
    private boolean isAppAdminEnabled(GviQueryContext queryContext)
    {
        final OlapRoleApplicationPermissions perms = getApplicationPermissions(queryContext);
        return perms.isMonitoringEnabled() || perms.isAlertEnabled() || perms.isReportDocManagementEnabled();
    }

    private boolean isAppBuilderEnabled(GviQueryContext queryContext)
    {
        final OlapRoleApplicationPermissions perms = getApplicationPermissions(queryContext);
        return perms.isBuilderEnabled();
    }

    private boolean isAppMdxIdeEnabled(GviQueryContext queryContext)
    {
        final OlapRoleApplicationPermissions perms = getApplicationPermissions(queryContext);
        return perms.isMdxIdeEnabled();
    }

    private boolean isAppReportingEnabled(GviQueryContext queryContext)
    {
        final OlapRoleApplicationPermissions perms = getApplicationPermissions(queryContext);
        return perms.isReportingEnabled();
    }

    /**
     * Writes one launcher entry; enabled is a bare boolean and the URL is rendered through
     * UxUrl.toUrl().
     */
    private void setupAppJson(StringBuilder sb, UxApp app)
    {
        sb.append("{");
        sb.append(key("id")).append(":").append(str(app.id)).append(",");
        sb.append(key("caption")).append(":").append(str(app.caption)).append(",");
        sb.append(key("url")).append(":").append(str(app.url.toUrl())).append(",");
        sb.append(key("enabled")).append(":").append(app.enabled);
        sb.append("}");
    }

    /**
     * The console URL is the fixed console app URL with a trailing slash; nothing in it depends on
     * the query context.
     */
    private String setupConsoleJson(GviQueryContext queryContext, boolean skip)
    {
        if (skip)
        {
            return "{}";
        }

        final StringBuilder sb = new StringBuilder();

        final String consoleURL = UxUrlConstants.APP_URL_CONSOLE.toUrl() + "/";
        sb.append("{");
        sb.append(key("url")).append(":").append(str(consoleURL));
        sb.append("}");

        return sb.toString();
    }

    /**
     * Builds the launcher list in a fixed order: admin, builder, MDX console, then at most one
     * reporting-type entry, then help, which is always enabled. Captions are translated by a
     * UxBabylonService for the request locale. Cases: both reporting flags active, or only MF
     * active, gives a dashboards entry; only VIZ active gives reporting; neither gives none, so
     * the list holds four or five apps.
     */
    private String setupAppsJson(GviQueryContext queryContext, boolean skip)
    {
        if (skip)
        {
            return "[]";
        }

        final Locale locale = queryContext.getOlapEngineRequestContext().getLocale();
        final UxBabylonService babylon = new UxBabylonService(UxApi.REST, locale);
        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        setupAppJson(sb, new UxApp("admin", babylon.translate("appAdmin"), UxUrlConstants.APP_URL_ADMIN, isAppAdminEnabled(queryContext)));
        sb.append(",");
        setupAppJson(sb, new UxApp("builder", babylon.translate("appBuilder"), UxUrlConstants.APP_URL_BUILDER, isAppBuilderEnabled(queryContext)));
        sb.append(",");
        setupAppJson(sb, new UxApp("mdxConsole", babylon.translate("appMdxConsole"), UxUrlConstants.APP_URL_MDX, isAppMdxIdeEnabled(queryContext)));

        // A comma is written before each optional entry rather than after the previous one, which
        // keeps the array valid when no reporting entry is added.
        if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE && OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE)
        {
            sb.append(",");
            setupAppJson(sb, new UxApp("dashboards", babylon.translate("appDashboards"), UxUrlConstants.APP_URL_DASHBOARDS, isAppReportingEnabled(queryContext)));
        }
        else if (OlapDocsWebReportingHelper.VIZ_REPORTING_ACTIVE)
        {
            sb.append(",");
            setupAppJson(sb, new UxApp("reporting", babylon.translate("appReporting"), UxUrlConstants.APP_URL_REPORTING, isAppReportingEnabled(queryContext)));
        }
        else if (OlapDocsWebReportingHelper.MF_REPORTING_ACTIVE)
        {
            sb.append(",");
            setupAppJson(sb, new UxApp("dashboards", babylon.translate("appDashboards"), UxUrlConstants.APP_URL_DASHBOARDS, isAppReportingEnabled(queryContext)));
        }

        sb.append(",");
        setupAppJson(sb, new UxApp("help", babylon.translate("appHelp"), UxUrlConstants.APP_URL_HELP, true));
        sb.append("]");
        return sb.toString();
    }

    /**
     * Writes environment name and colour from the server configuration and, in multi-tenant mode
     * with a known user tenant, the tenant name between them. The tenant entry carries its own
     * trailing comma and color is always last, so the object is valid with or without a tenant.
     */
    private String setupEnvJson(GviQueryContext queryContext, boolean skip)
    {
        if (skip)
        {
            return "{}";
        }

        final DorveFenGviServerRequestContext requestContext = queryContext.getDorveFenServerRequestContext();
        final DorveFenServerApplicationContext applicationContext = requestContext.getApplicationContext();
        final DorveFenServerConfiguration configuration = applicationContext.getConfiguration();

        final String envName = configuration.getEnvironmentName();
        final String envColor = configuration.getEnvironmentColor();

        final String tenantName;
        if (queryContext.isWithMultiTenant())
        {
            final OlapTenant tenant = queryContext.getUserTenant();
            tenantName = tenant != null ? tenant.getName() : null;
        }
        else
        {
            tenantName = null;
        }

        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(key("name")).append(":").append(str(envName)).append(",");
        if (tenantName != null)
        {
            sb.append(key("tenant")).append(":").append(str(tenantName)).append(",");
        }
        sb.append(key("color")).append(":").append(str(envColor));
        sb.append("}");
        return sb.toString();
    }

    /**
     * Lists every locale the JVM offers, each with its caption in its own language and its number
     * separators, sorted by caption.
     */
    private String setupLocalesJson(GviQueryContext queryContext, boolean skip)
    {
        if (skip)
        {
            return "[]";
        }

        final Locale[] locales = Locale.getAvailableLocales();
        final OlapEngineRequestContext requestContext = queryContext.getOlapEngineRequestContext();
        final OlapBabylonService bs = requestContext.getBabylonService();
        final List<CdPair<String, LocaleInfo>> infos = new ArrayList<>();
        for (final Locale locale : locales)
        {
            final String localeInternalName = locale.toString();
            // Locales whose toString is empty, such as Locale.ROOT, are skipped; they would
            // otherwise produce an entry with an empty locale key.
            if (CdStringUtils.isEmpty(localeInternalName))
            {
                continue;
            }

            final String caption = locale.getDisplayName(locale);
            // Separators go through the same getLocaleForFormattingNumeric mapping as the user
            // section, so a listed locale shows the separators this context would apply for it.
            final Separators separators = Separators.getSeparators(requestContext, locale);
            infos.add(new CdPair<>(localeInternalName, new LocaleInfo(localeInternalName, caption, separators.decimalSeparator, separators.thousandSeparator)));
        }

        // Sorting uses natural String order on captions, which is case-sensitive and compares
        // UTF-16 units rather than using a locale-aware collator; List.sort is stable, so locales
        // with equal captions keep their getAvailableLocales order.
        infos.sort(Comparator.comparing(o -> o.snd.caption));

        final StringBuilder sb = new StringBuilder();
        sb.append("[");
        for (int ii = 0; ii < infos.size(); ii++)
        {
            final CdPair<String, LocaleInfo> locale = infos.get(ii);
            if (ii > 0)
            {
                sb.append(",");
            }

            sb.append("{");
            sb.append(key("locale")).append(":").append(str(locale.fst)).append(",");
            sb.append(key("caption")).append(":").append(str(locale.snd.caption)).append(",");
            sb.append(key("decimalSeparator")).append(":").append(str(locale.snd.decimalSeparator)).append(",");
            sb.append(key("thousandSeparator")).append(":").append(str(locale.snd.thousandSeparator));
            sb.append("}");
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Loads the requested schema in READ access lock mode and renders it into a SchemaInfoJson:
     * measure naming, timestamps, one pre-rendered JSON string per loaded cube, data sources for
     * non-MF clients and named sets, all filtered by the request's schema permissions. A missing
     * schema surfaces as GviSchemaNotFoundException carrying the missing name.
     */
    private SchemaInfoJson setupSchemaJson(OlapEngineRequestContext olapEngineRequestContext) throws GviSchemaNotFoundException
    {
        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
        {
            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving schema meta-info");
        }

        try
        {
            final OlapSchema schema = getExistingLoadedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
            final IOlapSchemaPermission schemaPermission = olapEngineRequestContext.getSchemaPermissions(schema);

            final OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle = schema.getDefinitionFactory().getHierarchyUniqueNameStyle();
            final String measuresName;
            final String measuresCaption;
            // In MF mode the name is always Measures and only the caption is localized through
            // getCaptionEx, with Measures passed along; otherwise name and caption are the same
            // localized text, falling back to Measures when that text is empty. Example: an empty
            // localized caption in non-MF mode gives name and caption both Measures.
            if (isFixingNameCaption())
            {
                measuresName = "Measures";
                measuresCaption = schema.getLocalization().getCaptionEx(olapEngineRequestContext.getLocale(), "[Measures]", measuresName);
            }
            else
            {
                final String localizedMeasuresName = schema.getLocalization().getCaption(olapEngineRequestContext.getLocale(), "[Measures]");
                measuresName = CdStringUtils.isEmpty(localizedMeasuresName) ? "Measures" : localizedMeasuresName;
                measuresCaption = measuresName;
            }

            final Date schemaLastRefreshTimestamp = schema.getNullableLastRefreshTime();
            final Date schemaLastDataUpdateTimestamp = schema.getNullableLastDataUpdatedTime();
            final SchemaInfoJson json = new SchemaInfoJson(getSchema(), schemaLastRefreshTimestamp, schemaLastDataUpdateTimestamp, hierarchyUniqueNameStyle, measuresName, measuresCaption);

            if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
            {
                OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube(s)");
            }

            // getLoadedCubes may return null; then no cube is added and the cubes array comes out
            // empty.
            final Collection<OlapCube> cubes = getLoadedCubes(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
            if (cubes != null)
            {
                for (final OlapCube cube : cubes)
                {
                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
                    {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] meta-info");
                    }

                    // Cube and dimension permissions are fetched per cube, and the dimension
                    // permission's naming context replaces the request's for every name written
                    // under this cube.
                    final IOlapCubePermission cPerms = schemaPermission.getCubePermissions(cube);
                    final IOlapDimensionsPermission dPerms = schemaPermission.getDimensionsPermissions(cube);
                    final OlapNameContext namingContext = dPerms.getNamingContext(olapEngineRequestContext.getNameContext());

                    // The dimension array is built in its own builder first, then handed whole to
                    // setupCube, which pastes it into the cube object.
                    final StringBuilder sb = new StringBuilder("[");
                    {
                        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
                        {
                            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] dimensions");
                        }

                        final List<OlapDimensionMeta> dimensions = cube.getDimensionsMeta(olapEngineRequestContext.getLocale(), cPerms, dPerms);
                        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
                        {
                            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] hierarchies");
                        }

                        // Caption uniqueness is counted over every dimension returned, including
                        // ones the visibility test below leaves out.
                        final Set<String> uniqueHierarchies = setupUniqueHierarchies(dPerms, olapEngineRequestContext.getLocale(), namingContext, dimensions);

                        boolean first = true;
                        for (int ii = 0; ii < dimensions.size(); ii++)
                        {
                            final OlapDimensionMeta dimension = dimensions.get(ii);

                            // A dimension is written when it is mapped to at least one measure
                            // group or is visible; it counts as invisible only when it is
                            // fact-indexing and not marked always visible for reporting. Example:
                            // a fact-indexing dimension with no measure groups and no such mark is
                            // dropped.
                            final boolean mapped = !dimension.measureGroupNames.isEmpty();
                            final boolean isVisible = !dimension.dimension.isFactIndexing() || dimension.dimension.isAlwaysVisibleReporting();
                            if (mapped || isVisible)
                            {
                                // first records whether any dimension has been written yet, so
                                // skipped dimensions leave no stray commas.
                                if (!first)
                                {
                                    sb.append(",");
                                }

                                if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
                                {
                                    OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] dimension [" + dimension.dimension.getNameX() + "]");
                                }

                                setupDimension(olapEngineRequestContext, olapEngineRequestContext.getLocale(), namingContext, sb, schema, cube, dPerms, uniqueHierarchies, dimension);
                                first = false;
                            }
                        }
                        sb.append("]");
                    }

                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
                    {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] measures");
                    }

                    // Stored measures and calc members are both filtered by the dimensions
                    // permission's member filter before anything is written.
                    final List<OlapMeasureMember> measures = cube.getMeasuresDimension().getMeasureMembers(dPerms.getMemberFilter());

                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
                    {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] calculated members");
                    }

                    final List<OlapMember> calcMembers = getCubeCalcMembers(olapEngineRequestContext, cube, dPerms.getMemberFilter());

                    if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
                    {
                        OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] measures & calc.measures completed");
                    }

                    setupCube(olapEngineRequestContext.getLocale(), namingContext, json, cube, sb, measures, calcMembers);
                }
            }

            // Data sources are loaded only for non-MF clients; for MF clients the list stays null
            // and the dataSources array stays empty.
            final List<OlapBuilderBaseDataSource<?>> dataSources = !isReportingMF() ? getLoadedDataSources(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ) : null;
            if (dataSources != null)
            {
                for (final OlapBuilderBaseDataSource<?> dataSource : dataSources)
                {
                    final String name = dataSource.getName();
                    final OlapReportDataSourceMeta meta = dataSource.getReportDataSourceMeta();
                    final GviJsonWriter writer = new GviJsonWriter();
                    // Each data source becomes its name plus its report meta, written by
                    // GviJsonWriter and stored as a ready JSON string.
                    writer.write("{").write("name", name).write(",").write("meta", meta).write("}");
                    json.dataSources.add(writer.asString());
                }
            }

            // Set declarations are filtered by the schema permission; a null result adds no sets.
            final List<OlapSetDeclaration> sets = schema.getSetDeclarations(schemaPermission);
            if (sets != null)
            {
                for (final OlapSetDeclaration set : sets)
                {
                    final String setName = set.getSetName();
                    final String setCaption = set.getSetCaption(olapEngineRequestContext.getLocale(), schema);
                    final String cubeName = set.getCubeName();
                    final String displayFolder = set.getDisplayFolder();
                    // The extended set info may be null, and then estimatedSize and dimensionality
                    // are both left out; dimensionality is written only when non-empty, as an
                    // array of the unique names in list order.
                    final OlapSetInfoEx info = schema.getSetInfoEx(olapEngineRequestContext.getNameContext(), schemaPermission, set);

                    final GviJsonWriter writer = new GviJsonWriter();

                    writer.write("{");

                    writer.write("name", setName);
                    writer.write(",").write("caption", setCaption);
                    writer.write(",").write("cubeName", cubeName);
                    if (displayFolder != null)
                    {
                        writer.write(",").write("displayFolder", displayFolder);
                    }
                    if (info != null)
                    {
                        if (info.estimatedSize != null)
                        {
                            writer.write(",").write("estimatedSize", info.estimatedSize.longValue());
                        }
                        if (info.dimensionality != null && !info.dimensionality.isEmpty())
                        {
                            writer.write(",").writeKey("dimensionality").write(":").write("[");
                            for (int dd = 0; dd < info.dimensionality.size(); dd++)
                            {
                                if (dd > 0)
                                {
                                    writer.write(",");
                                }

                                final String uniqueName = info.dimensionality.get(dd);
                                writer.writeString(uniqueName);
                            }
                            writer.write("]");
                        }
                    }

                    writer.write("}");

                    json.sets.add(writer.asString());
                }
            }

            if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
            {
                OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving schema meta-info completed");
            }
            return json;
        }
        catch (OlapMissingSchemaException ex)
        {
            // The engine's missing-schema error is converted into the GVI not-found error, keeping
            // the schema name it reports.
            throw new GviSchemaNotFoundException(ex.getSchemaName());
        }
    }

    /**
     * Counts in a map how often each caption appears among the permitted hierarchies of the given
     * dimensions, then keeps the captions counted exactly once. Example: captions Year, Year and
     * Country give counts Year 2 and Country 1, so only Country is returned and only that
     * hierarchy gets nameUnique in setupHierarchy.
     */
    private Set<String> setupUniqueHierarchies(IOlapDimensionsPermission dimensionsPermission, Locale locale, OlapNameContext namingContext, List<OlapDimensionMeta> dimensions)
    {
        // collects the hierarchy captions occurring only once across the given dimensions
        final Map<String, Integer> captions = new HashMap<>();
        for (final OlapDimensionMeta meta : dimensions)
        {
            final IOlapDimensionPermission permission = dimensionsPermission.getDimensionPermissions(meta.dimension);
            final List<OlapHierarchy> hierarchies = meta.dimension.getHierarchies(permission);
            for (final OlapHierarchy hierarchy : hierarchies)
            {
                // Captions are taken in the request locale through the naming context, so which
                // captions count as unique depends on the locale.
                final String caption = hierarchy.getCaption(locale, namingContext);
                final Integer count = captions.get(caption);
                if (count == null)
                {
                    captions.put(caption, 1);
                }
                else
                {
                    captions.put(caption, count + 1);
                }
            }
        }

        final Set<String> uniques = new HashSet<>();
        for (final Map.Entry<String, Integer> entry : captions.entrySet())
        {
            if (entry.getValue() == 1)
            {
                uniques.add(entry.getKey());
            }
        }
        return uniques;
    }

    /**
     * Renders one cube object and adds it to json.cubes. The dimensions builder is copied
     * verbatim. Stored measures come first, then only those calc members that are measures;
     * needComma is shared across both loops. Example: no stored measures and two calc measures
     * give an array whose first element has no leading comma.
     */
    private void setupCube(Locale locale, OlapNameContext nameContext, SchemaInfoJson json, OlapCube cube, StringBuilder dimensions, List<OlapMeasureMember> measures, List<OlapMember> calcMembers)
    {
        final StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append(key("caption")).append(":").append(str(cube.getCaption(locale, nameContext))).append(",");
        sb.append(key("name")).append(":").append(str(cube.getName(nameContext))).append(",");
        sb.append(key("uniqueName")).append(":").append(str(cube.getName(nameContext))).append(",");
        sb.append(key("dimensions")).append(":");
        sb.append(dimensions.toString());
        sb.append(",");
        sb.append(key("measures")).append(":[");
        boolean needComma = false;
        for (int idx = 0; idx < measures.size(); idx++)
        {
            if (needComma)
            {
                sb.append(",");
            }
            final OlapMeasureMember measure = measures.get(idx);
            setupMeasure(locale, nameContext, sb, measure);
            needComma = true;
        }
        for (int idx = 0; idx < calcMembers.size(); idx++)
        {
            final OlapMember member = calcMembers.get(idx);
            if (member.isMeasure()) // include calculated measures.
            {
                if (needComma)
                {
                    sb.append(",");
                }
                setupCalcMeasure(locale, nameContext, sb, cube, member);
                needComma = true;
            }
        }
        sb.append("]");
        sb.append("}");
        json.cubes.add(sb.toString());
    }

    /**
     * Writes one dimension: row count, unique name, name and caption per isFixingNameCaption,
     * measure groups when mapped, then the hierarchies the dimension permission allows. Every key
     * before hierarchies ends with a comma, so hierarchies closes the object.
     */
    private void setupDimension(OlapEngineRequestContext context, Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapSchema schema, OlapCube cube, IOlapDimensionsPermission dimensionsPermission, Set<String> uniqueHierarchies, OlapDimensionMeta meta)
    {
        final OlapDimension dimension = meta.dimension;
        sb.append("{");
        sb.append(key("rowCount")).append(":").append(dimension.rowCount()).append(",");
        sb.append(key("uniqueName")).append(":").append(str(dimension.getUniqueName(nameContext))).append(",");

        if (isFixingNameCaption())
        {
            sb.append(key("name")).append(":").append(str(dimension.getName(nameContext))).append(",");
            sb.append(key("caption")).append(":").append(str(dimension.getCaption(locale, nameContext))).append(",");
        }
        else
        {
            sb.append(key("name")).append(":").append(str(dimension.getCaption(locale, nameContext))).append(",");
        }


        // Measure-group keys appear only for mapped dimensions. MF mode writes parallel
        // measureGroupNames and measureGroupCaptions arrays, each loop bounded by its own list's
        // size; older clients get the names alone under measureGroups.
        if (!meta.measureGroupNames.isEmpty())
        {
            if (isFixingNameCaption())
            {
                sb.append(key("measureGroupNames")).append(":[");
                for (int ii = 0; ii < meta.measureGroupNames.size(); ii++)
                {
                    final String measureGroupName = meta.measureGroupNames.get(ii);
                    if (ii > 0)
                    {
                        sb.append(",");
                    }
                    sb.append(str(measureGroupName));
                }
                sb.append("],");

                sb.append(key("measureGroupCaptions")).append(":[");
                for (int ii = 0; ii < meta.measureGroupCaptions.size(); ii++)
                {
                    final String measureGroupCaption = meta.measureGroupCaptions.get(ii);
                    if (ii > 0)
                    {
                        sb.append(",");
                    }
                    sb.append(str(measureGroupCaption));
                }
                sb.append("],");
            }
            else
            {
                sb.append(key("measureGroups")).append(":[");
                for (int ii = 0; ii < meta.measureGroupNames.size(); ii++)
                {
                    final String measureGroup = meta.measureGroupNames.get(ii);
                    if (ii > 0)
                    {
                        sb.append(",");
                    }
                    sb.append(str(measureGroup));
                }
                sb.append("],");
            }
        }

        sb.append(key("hierarchies")).append(":[");
        final IOlapDimensionPermission permission = dimensionsPermission.getDimensionPermissions(dimension);

        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
        {
            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] hierarchies");
        }
        final List<OlapHierarchy> hierarchies = dimension.getHierarchies(permission);
        for (int idx = 0; idx < hierarchies.size(); idx++)
        {
            if (idx > 0)
            {
                sb.append(",");
            }
            final OlapHierarchy hierarchy = hierarchies.get(idx);
            setupHierarchy(context, locale, nameContext, sb, schema, cube, dimensionsPermission, permission, uniqueHierarchies, hierarchy);
        }
        sb.append("]");
        sb.append("}");
    }

    /**
     * Writes one hierarchy: optional folder name, aggregation flag, optional attribute-of link,
     * base flag, unique name, name and caption, nameUnique marker, all and default members, its
     * levels, and member totals summed from those levels.
     */
    private void setupHierarchy(OlapEngineRequestContext context, Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapSchema schema, OlapCube cube, IOlapDimensionsPermission permissions, IOlapDimensionPermission dimensionPermission, Set<String> uniqueHierarchies, OlapHierarchy hierarchy)
    {
        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
        {
            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] hierarchy [" + hierarchy.getNameX() + "]");
        }

        sb.append("{");
        final String folderName = hierarchy.getFolderName();
        if (CdStringUtils.isNotEmpty(folderName))
        {
            sb.append(key("folderName")).append(":").append(str(folderName)).append(",");
        }
        final boolean aggrMemberOnly = !hierarchy.aggrFactsOnAncestors();
        sb.append(key("aggrMemberOnly")).append(":").append(aggrMemberOnly).append(",");
        final OlapHierarchy isAttributeOfHierarchy = hierarchy.isAttributeOfHierarchy();
        if (isAttributeOfHierarchy != null)
        {
            sb.append(key("isAttributeOfHierarchy")).append(":").append(str(isAttributeOfHierarchy.getUniqueName(nameContext))).append(",");
        }
        sb.append(key("base")).append(":").append(hierarchy.isBase()).append(",");
        sb.append(key("uniqueName")).append(":").append(str(hierarchy.getUniqueName(nameContext))).append(",");

        final String hCaption = hierarchy.getCaption(locale, nameContext);
        if (isFixingNameCaption())
        {
            sb.append(key("name")).append(":").append(str(hierarchy.getName(nameContext))).append(",");
            sb.append(key("caption")).append(":").append(str(hCaption)).append(",");
        }
        else
        {
            sb.append(key("name")).append(":").append(str(hCaption)).append(",");
        }

        // nameUnique is written as 1 only when the caption is in the set from
        // setupUniqueHierarchies; otherwise the key is absent rather than 0.
        if (uniqueHierarchies.contains(hCaption))
        {
            sb.append(key("nameUnique")).append(":").append(1).append(",");
        }

        final OlapMember allMember = hierarchy.getAllMember();
        if (allMember != null)
        {
            sb.append(key("allMember")).append(":").append("{");
            sb.append(key("uniqueName")).append(":").append(str(allMember.getUniqueName(nameContext)));
            sb.append("},");
        }

        final OlapMember defaultMember = hierarchy.getNullableDefaultMember(permissions.getMemberFilter());
        // The default member is resolved through the member filter and written only when present
        // and not equal to the all member, so a hierarchy whose default is its all member shows
        // only allMember.
        if (defaultMember != null && !OlapMember.equal(defaultMember, allMember))
        {
            sb.append(key("defaultMember")).append(":").append("{");
            sb.append(key("uniqueName")).append(":").append(str(defaultMember.getUniqueName(nameContext)));
            sb.append("},");
        }

        // counts[0] and counts[1] start at zero and each setupLevel call adds its level's member
        // and calc-member counts. Example: two levels with 1 and 10 members and 0 and 3 calc
        // members give membersCount 11 and calcMembersCount 3.
        final int[] counts = new int[] {0, 0};
        sb.append(key("levels")).append(":[");
        final OlapMemberFilter memberFilter = permissions.getMemberFilter();

        final IOlapHierarchyPermission permission = dimensionPermission.getHierarchyPermission(hierarchy);
        // Levels are those the hierarchy permission allows, so hidden levels add neither JSON nor
        // counts.
        final List<OlapLevel> levels = hierarchy.getLevels(permission);
        if (OlapLoggers.GVI_REQUEST_META.isDebugEnabled())
        {
            OlapLoggers.GVI_REQUEST_META.debug("[GVI] reporting meta-info [schema:" + getSchema() + "] retrieving cube [" + cube.getNameX() + "] levels [" + levels.size() + "] [" + (memberFilter != null) + "]");
        }

        for (int idx = 0; idx < levels.size(); idx++)
        {
            if (idx > 0)
            {
                sb.append(",");
            }
            final OlapLevel level = levels.get(idx);
            setupLevel(context, locale, nameContext, sb, schema, memberFilter, level, counts);
        }
        sb.append("]").append(",");
        sb.append(key("membersCount")).append(":").append(counts[0]).append(",");
        sb.append(key("calcMembersCount")).append(":").append(counts[1]);
        sb.append("}");
    }

    /**
     * Asks the session for the calc-member lookup built on the schema's manager and returns its
     * visible members under the filter; setupLevel calls it once for every level.
     */
    private List<OlapMember> getSchemaCalcMembers(OlapEngineRequestContext context, OlapSchema schema, @Nullable OlapMemberFilter tupleFilter)
    {
        final OlapCalculatedMemberManager schemaCalcMemberManager = schema.getCalcMemberManager();
        final OlapEngineSessionContext sessionContext = context.getSessionContext();
        final IOlapCalculatedMembers calcMemberManager = sessionContext.getCalcMemberManagerForLookup(schema, schemaCalcMemberManager);

        return calcMemberManager.getVisibleCalculatedMembers(tupleFilter);
    }

    /**
     * Same lookup as getSchemaCalcMembers but seeded with the cube's calc-member manager; its
     * result feeds the cube's measure list.
     */
    private List<OlapMember> getCubeCalcMembers(OlapEngineRequestContext context, OlapCube cube, @Nullable OlapMemberFilter filter)
    {
        final OlapSchema schema = cube.getSchema();
        final OlapCalculatedMemberManager cubeCalcMemberManager = cube.getCalcMemberManager();
        final OlapEngineSessionContext sessionContext = context.getSessionContext();
        final IOlapCalculatedMembers calcMemberManager = sessionContext.getCalcMemberManagerForLookup(schema, cubeCalcMemberManager);

        return calcMemberManager.getVisibleCalculatedMembers(filter);
    }

    /**
     * Writes one level and adds its counts to the hierarchy totals. The member count uses the
     * permission filter; the calc-member count is the number of schema-level visible calc members
     * whose level equals this level.
     */
    private void setupLevel(OlapEngineRequestContext context, Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapSchema schema, @Nullable OlapMemberFilter memberFilter, OlapLevel level, int[] counts)
    {
        final int membersCount = level.getMemberCount(memberFilter);
        final List<OlapMember> calcMembers = getSchemaCalcMembers(context, schema, memberFilter);
        int calcMembersCount = 0;
        for (OlapMember calcMember : calcMembers)
        {
            if (calcMember.getLevel().equals(level))
            {
                calcMembersCount++;
            }
        }

        {
            sb.append("{");
            sb.append(key("uniqueName")).append(":").append(str(level.getUniqueName(nameContext))).append(",");
            if (isFixingNameCaption())
            {
                sb.append(key("name")).append(":").append(str(level.getName(nameContext))).append(",");
                sb.append(key("caption")).append(":").append(str(level.getCaption(locale, nameContext))).append(",");
            }
            else
            {
                sb.append(key("name")).append(":").append(str(level.getCaption(locale, nameContext))).append(",");
            }

            // key and property values are appended as returned, without str(...), so those getters
            // must return JSON text.
            sb.append(key("key")).append(":").append(level.getKeyForReportingMetaInfo()).append(",");

            final OlapLevelType levelType = level.getLevelType();
            if (levelType != null)
            {
                sb.append(key("levelType")).append(":").append(str(levelType.name())).append(",");
            }

            sb.append(key("property")).append(":").append(level.getMemberPropertiesForReportingMetaInfo()).append(",");

            sb.append(key("properties")).append(":[");
            // User-defined properties are filtered by the member filter; each one writes its name,
            // input type name and attribute flag.
            final List<OlapUserDefinedMemberProperty> properties = level.getMemberProperties(memberFilter);
            for (int pp = 0; pp < properties.size(); pp++)
            {
                final OlapUserDefinedMemberProperty property = properties.get(pp);
                if (pp > 0)
                {
                    sb.append(",");
                }
                sb.append("{");
                sb.append(key("name")).append(":").append(str(property.getName())).append(",");
                sb.append(key("type")).append(":").append(str(property.getInputType().name())).append(",");
                sb.append(key("isAttribute")).append(":").append(property.isAttribute());
                sb.append("}");
            }
            sb.append("]").append(",");

            sb.append(key("isAll")).append(":").append(level.isAll()).append(",");
            sb.append(key("membersCount")).append(":").append(membersCount).append(",");
            sb.append(key("calcMembersCount")).append(":").append(calcMembersCount);
            sb.append("}");

            // Totals are updated after the level's JSON is written; setupHierarchy reads them only
            // once every level is done.
            counts[0] += membersCount;
            counts[1] += calcMembersCount;
        }
    }

    /**
     * Writes one stored measure: optional display folder, unique name, name and caption per mode,
     * and its measure group. In MF mode measureGroupCaption is the last key; otherwise
     * measureGroupName is, so each branch ends without a trailing comma.
     */
    private void setupMeasure(Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapMeasureMember measure)
    {
        {
            sb.append("{");
            final String dp = measure.getDisplayFolder(locale, nameContext);
            if (CdStringUtils.isNotEmpty(dp))
            {
                sb.append(key("displayFolder")).append(":").append(str(dp)).append(",");
            }
            sb.append(key("uniqueName")).append(":").append(str(measure.getUniqueName(nameContext))).append(",");
            if (isFixingNameCaption())
            {
                sb.append(key("name")).append(":").append(str(measure.getName(nameContext))).append(",");
                sb.append(key("caption")).append(":").append(str(measure.getCaption(locale, nameContext))).append(",");
            }
            else
            {
                sb.append(key("name")).append(":").append(str(measure.getCaption(locale, nameContext))).append(",");
            }

            if (isFixingNameCaption())
            {
                sb.append(key("measureGroupName")).append(":").append(str(measure.getMeasureGroupName())).append(",");
                sb.append(key("measureGroupCaption")).append(":").append(str(measure.getMeasureGroupCaption(locale, nameContext)));
            }
            else
            {
                sb.append(key("measureGroupName")).append(":").append(str(measure.getMeasureGroupName()));
            }

            sb.append("}");
        }
    }

    /**
     * Writes one calculated measure shaped like setupMeasure, with subType set to the CALCULATED
     * short name as the last key. Its measure group is resolved only in MF mode and only when the
     * member names an associated group, through the cube's fact manager and schema localization.
     */
    private void setupCalcMeasure(Locale locale, OlapNameContext nameContext, StringBuilder sb, OlapCube cube, OlapMember measure)
    {
        sb.append("{");
        final String dp = measure.getDisplayFolder(locale, nameContext);
        if (CdStringUtils.isNotEmpty(dp))
        {
            sb.append(key("displayFolder")).append(":").append(str(dp)).append(",");
        }
        sb.append(key("uniqueName")).append(":").append(str(measure.getUniqueName(nameContext))).append(",");
        if (isFixingNameCaption())
        {
            sb.append(key("name")).append(":").append(str(measure.getName(nameContext))).append(",");
            sb.append(key("caption")).append(":").append(str(measure.getCaption(locale, nameContext))).append(",");
        }
        else
        {
            sb.append(key("name")).append(":").append(str(measure.getCaption(locale, nameContext))).append(",");
        }

        if (isFixingNameCaption())
        {
            // Every lookup runs before the two appends, so a RuntimeException from any of them is
            // logged and leaves the entry without measure-group keys but still well-formed.
            try
            {
                final String mg = measure.getAssociatedMeasureGroup();
                if (mg != null)
                {
                    final OlapFactMeasureGroupBaseManager facts = cube.getFactManager(mg);
                    final String measureGroupName = facts.getMeasureGroupName();
                    final OlapSchema schema = cube.getSchema();
                    final OlapSchemaLocalization localization = schema.getLocalization();
                    final String measureGroupCaption = localization.getMeasureGroupCaption(locale, cube, measureGroupName);

                    sb.append(key("measureGroupName")).append(":").append(str(measureGroupName)).append(",");
                    // An empty localized measure-group caption falls back to the measure group
                    // name.
                    sb.append(key("measureGroupCaption")).append(":").append(str(CdStringUtils.isEmpty(measureGroupCaption) ? measureGroupName : measureGroupCaption)).append(",");
                }
            }
            catch (RuntimeException ignored)
            {
                OlapLoggers.GVI_REQUEST_META.warn("Could not retrieved the measure group name of [" + measure.getNameX() + "]", ignored);
            }
        }

        sb.append(key("subType")).append(":").append(str(OlapEntitySubType.CALCULATED.getShortName()));
        sb.append("}");
    }

    /**
     * Collects one schema's scalar metadata plus three lists of pre-rendered JSON strings;
     * setupSchemaJson fills sets and dataSources directly, setupCube adds to cubes, and asString
     * assembles everything in fixed order.
     */
    static class SchemaInfoJson
    {
        final String name;
        final Date schemaLastRefreshTimestamp;
        final Date schemaLastDataUpdateTimestamp;
        final String hierarchyUniqueNameStyle;
        final String measuresName;
        final String measuresCaption;
        final List<String> cubes = new ArrayList<>();
        final List<String> dataSources = new ArrayList<>();
        final List<String> sets = new ArrayList<>();

        public SchemaInfoJson(String name, @Nullable Date schemaLastRefreshTimestamp, @Nullable Date schemaLastDataUpdateTimestamp, OlapBuilderHierarchyUniqueNameStyle hierarchyUniqueNameStyle, String measuresName, String measuresCaption)
        {
            this.name = name;
            this.schemaLastRefreshTimestamp = schemaLastRefreshTimestamp;
            this.schemaLastDataUpdateTimestamp = schemaLastDataUpdateTimestamp;
            // Only the enum name is kept, so asString can write it as a plain string.
            this.hierarchyUniqueNameStyle = hierarchyUniqueNameStyle.name();
            this.measuresName = measuresName;
            this.measuresCaption = measuresCaption;
        }

        /**
         * Key order is name, optional timestamps, hierarchyUniqueNameStyle, sets, dataSources,
         * measuresName, measuresCaption, cubes. Each timestamp, when present, is written twice: as
         * epoch milliseconds from Date.getTime() and as a string formatted by CdTimeUtils for
         * JavaScript; a null timestamp drops both of its keys.
         */
        String asString()
        {
            final StringBuilder sb = new StringBuilder();
            sb.append("{");
            sb.append(key("name")).append(":").append(str(name)).append(",");
            if (schemaLastRefreshTimestamp != null)
            {
                sb.append(key("schemaLastRefreshTimestamp")).append(":").append(schemaLastRefreshTimestamp.getTime()).append(",");
                sb.append(key("schemaLastRefreshTime_ISO_8601")).append(":").append(str(CdTimeUtils.formatServerTimeForJavascript(schemaLastRefreshTimestamp))).append(",");
            }
            if (schemaLastDataUpdateTimestamp != null)
            {
                sb.append(key("schemaLastDataUpdateTimestamp")).append(":").append(schemaLastDataUpdateTimestamp.getTime()).append(",");
                sb.append(key("schemaLastDataUpdateTime_ISO_8601")).append(":").append(str(CdTimeUtils.formatServerTimeForJavascript(schemaLastDataUpdateTimestamp))).append(",");
            }
            sb.append(key("hierarchyUniqueNameStyle")).append(":").append(str(hierarchyUniqueNameStyle)).append(",");
            sb.append(key("sets")).append(":[");
            for (int idx = 0; idx < sets.size(); idx++)
            {
                if (idx > 0)
                {
                    sb.append(",");
                }
                sb.append(sets.get(idx));
            }
            sb.append("]").append(",");
            sb.append(key("dataSources")).append(":[");
            for (int idx = 0; idx < dataSources.size(); idx++)
            {
                if (idx > 0)
                {
                    sb.append(",");
                }
                sb.append(dataSources.get(idx));
            }
            sb.append("]").append(",");
            sb.append(key("measuresName")).append(":").append(str(measuresName)).append(",");
            sb.append(key("measuresCaption")).append(":").append(str(measuresCaption)).append(",");
            sb.append(key("cubes")).append(":[");
            for (int idx = 0; idx < cubes.size(); idx++)
            {
                if (idx > 0)
                {
                    sb.append(",");
                }
                sb.append(cubes.get(idx));
            }
            sb.append("]");
            sb.append("}");
            return sb.toString();
        }
    }

    /**
     * Public and static, so it is usable without a query instance; setupUserJson and
     * setupLocalesJson both obtain their separators through getSeparators.
     */
    public static class Separators
    {
        public final String decimalSeparator;
        public final String thousandSeparator;

        public Separators(String decimalSeparator, String thousandSeparator)
        {
            this.decimalSeparator = decimalSeparator;
            this.thousandSeparator = thousandSeparator;
        }

        /**
         * The context may replace the locale for numeric formatting before DecimalFormatSymbols is
         * consulted. Example: if Locale.GERMANY is kept unchanged, the result is decimal "," and
         * thousands ".", each as a one-character string.
         */
        public static Separators getSeparators(OlapEngineRequestContext context, Locale locale)
        {
            locale = context.getLocaleForFormattingNumeric(locale);

            final DecimalFormatSymbols symbols = new DecimalFormatSymbols(locale);
            return new Separators(String.valueOf(symbols.getDecimalSeparator()), String.valueOf(symbols.getGroupingSeparator()));
        }
    }

    /**
     * One entry of the locales list; setupLocalesJson pairs it with its own internal name and
     * sorts the pairs by caption.
     */
    static class LocaleInfo
    {
        public final String localeInternalName;
        public final String caption;
        public final String decimalSeparator;
        public final String thousandSeparator;

        public LocaleInfo(String localeInternalName, String caption, String decimalSeparator, String thousandSeparator)
        {
            this.localeInternalName = localeInternalName;
            this.caption = caption;
            this.decimalSeparator = decimalSeparator;
            this.thousandSeparator = thousandSeparator;
        }
    }
}
