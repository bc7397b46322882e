/*
 * Answers a filter-info request for one hierarchy and returns it as one DataTable split into named
 * groups. It evaluates the members MDX first, then the optional defaults and no-selection MDX,
 * then the hierarchy's default member and all member, and each result becomes a row table that
 * shares one member formatter. The first member found during these evaluations fixes
 * hierarchyUniqueName, and the pre-processing of defaults and no-selection MDX and the
 * default-member and all-member lookups all depend on it, so the members MDX must run first.
 * Member rows are then flagged as empty through an optional measure query, the default member may
 * be renamed in every table, and the tables are merged. Failures inside these steps travel as
 * GviErrorException and become an error response in doExecute.
 */
package rallemex.dorvefen.server.gvi.request.getmembers;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.DataTable;

import rallemex.common.babylon.CdBabylonService;
import rallemex.common.exception.CdError;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.babylon.OlapBabylonService;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.MdxEntity;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.component.OlapMissingSchemaException;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxStatementCompilationInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.result.OlapResAxis;
import rallemex.dorvefen.olap.entity.result.OlapResCell;
import rallemex.dorvefen.olap.entity.result.OlapResCellData;
import rallemex.dorvefen.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResSelectStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.util.OlapNameIdentifiable;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviMdxEntitiesDataTable;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviException;
import rallemex.dorvefen.server.gvi.request.formatdata.GviMdxEntityFormatter;
import rallemex.dorvefen.server.gvi.request.formatdata.GviMdxEntityFormatterFactory;

import gnu.trove.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

public class GviGetFilterInfoQuery extends GviOlapCubeQuery {
    /**
     * Each PROP_ key is set as a custom property on the result DataTable with its matching GROUP_
     * value as the value, so a client can read the name of each group from the table.
     */
    public static final String PROP_MEMBERS_GROUP = "membersGroup";
    public static final String GROUP_MEMBERS = "members";
    public static final String PROP_DEFAULTS_GROUP = "defaultsGroup";
    public static final String GROUP_DEFAULTS = "defaults";
    public static final String PROP_NO_SELECTION_GROUP = "noSelectionGroup";
    public static final String GROUP_NO_SELECTION = "noSelection";
    public static final String PROP_DEFAULT_MEMBER_GROUP = "defaultMemberGroup";
    public static final String GROUP_DEFAULT_MEMBER = "defaultMember";
    public static final String PROP_ALL_MEMBER_GROUP = "allMemberGroup";
    public static final String GROUP_ALL_MEMBER = "allMember";
    
    // ——————————————————————————————————————————————————————————————————————————
    // Constructor

    public GviGetFilterInfoQuery(
        DataSourceParameters dsParameters,
        String uuid,
        String schema,
        @Nullable
        String cubeName,
        @Nullable
        Integer maxMemberCount,
        boolean addDefaultMemberToMembers,
        @Nullable
        String defaultMemberName,
        String membersMdx,
        @Nullable
        String membersMdxFilter,
        @Nullable
        String defaultsMdx,
        @Nullable
        String noSelectionMdx,
        @Nullable
        String emptyMeasure,
        @Nullable
        List<String> emptyFilters,
        @Nullable
        String memberIdFormatter,
        @Nullable
        String memberCaptionFormatter) {
        super(dsParameters, uuid, schema, cubeName);
        this.memberIdFormatter = memberIdFormatter;
        this.memberCaptionFormatter = memberCaptionFormatter;
        // A null limit becomes 2048 rows. In asIdentifiableList, -1 lifts the limit entirely,
        // while 0 or any other negative value lets no tuple-set row through, because rows.size()
        // is never below it.
        this.maxMemberCount = maxMemberCount == null ? 2048 : maxMemberCount;
        this.addDefaultMemberToMembers = addDefaultMemberToMembers;
        this.defaultMemberName = defaultMemberName;
        this.membersMdx = membersMdx;
        // The filter is trimmed and lowercased once here so isAcceptingMember can compare it
        // against lowercased captions and unique names, and a blank filter becomes null, which
        // means accept all. For example "  Par " is stored as "par".
        this.membersMdxFilter = membersMdxFilter == null || membersMdxFilter.trim().isEmpty() ? null : membersMdxFilter.trim().toLowerCase();
        this.defaultsMdx = defaultsMdx;
        this.noSelectionMdx = noSelectionMdx;
        this.emptyMeasure = emptyMeasure;
        this.emptyFilters = emptyFilters;
        // One formatter is built from the two formatter specs, and every row table created in this
        // class is given it.
        memberFormatter = GviMdxEntityFormatterFactory.create(memberIdFormatter, memberCaptionFormatter);
    }

    // ——————————————————————————————————————————————————————————————————————————
    // Other API

    @Override
    public String getUserFriendlyTypeName() {
        return "GVI Get Filter Info";
    }

    // ——————————————————————————————————————————————————————————————————————————
    // Implementation API

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapMissingSchemaException, TypeMismatchException, GviException {
        
        OlapEngineRequestContext olapEngineRequestContext = queryContext.getOlapEngineRequestContext();
        
        try {
            
            // The helper is shared by every evaluation, compilation and execution step of this
            // request.
            OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create(olapEngineRequestContext, null, null);
            // Both the schema and the cube are fetched under a READ lock, and
            // processEmptyInformation later refuses any statement that would need a WRITE lock.
            OlapSchema schema = getExistingLoadedSchema(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ);
            OlapCube loadedCube = getLoadedCube(olapEngineRequestContext, DorveFenSchemaAccessLockMode.READ, cubeName);
            OlapNameContext nameContext;
            
            // If a cube was loaded, names are resolved through the permissions for that cube.
            // Otherwise the request's own naming context is used.
            if(loadedCube != null) {
                nameContext = getPermissions(olapEngineRequestContext, schema, loadedCube).getNamingContext(olapEngineRequestContext.getNameContext());
            } else {
                nameContext = olapEngineRequestContext.getNameContext();
            }
            
            // The members MDX is evaluated without pre-processing and with the caption filter. Its
            // first member sets hierarchyUniqueName, which every later call needs.
            GviMdxEntitiesDataTable membersRows = evalMdxExpression(olapEngineRequestContext, nameContext, schema, mdxHelper, "Members MDX", membersMdx, false, true);
            // Defaults and no-selection MDX are pre-processed, so bare names such as "a, b" are
            // resolved against the hierarchy found by the members MDX. They are not filtered by
            // caption.
            GviMdxEntitiesDataTable defaultsRows = evalMdxExpression(olapEngineRequestContext, nameContext, schema, mdxHelper, "Defaults MDX", defaultsMdx, true, false);
            GviMdxEntitiesDataTable noSelectionRows = evalMdxExpression(olapEngineRequestContext, nameContext, schema, mdxHelper, "NO Selection MDX", noSelectionMdx, true, false);
            // This call can prepend the default member to membersRows, and it runs before
            // processEmptyInformation, so a prepended row can also be flagged as empty.
            GviMdxEntitiesDataTable defaultMemberRows = evalDefaultMember(olapEngineRequestContext, nameContext, schema, mdxHelper, membersRows);
            GviMdxEntitiesDataTable allMemberRows = evalAllMember(olapEngineRequestContext, nameContext, schema, mdxHelper);
            processEmptyInformation(olapEngineRequestContext, nameContext, schema, mdxHelper, membersRows);
            // The rename runs last, after every table that may hold the default member is
            // complete.
            processDefaultMemberName(membersRows, defaultsRows, noSelectionRows, defaultMemberRows, allMemberRows);
            
            DataTable asDataTable = asGroups(membersRows, defaultsRows, noSelectionRows, defaultMemberRows, allMemberRows);
            
            return new GviDataTableResponse(queryContext, dsParameters, asDataTable);
            
        } catch (GviErrorException ex) {
            return asError(dsParameters, ex.error);
        }
    }
    
    /**
     * Replaces the displayed name of the default member in all five tables, matching rows by the
     * unique name of the single row in defaultMemberRows.
     */
    private void processDefaultMemberName(
        GviMdxEntitiesDataTable membersRows,
        GviMdxEntitiesDataTable defaultsRows,
        GviMdxEntitiesDataTable noSelectionRows,
        GviMdxEntitiesDataTable defaultMemberRows,
        GviMdxEntitiesDataTable allMemberRows) {
    
        String newDefaultMemberName;
        
        // With no configured replacement name, or an empty one, every table is left as evaluated.
        if((newDefaultMemberName=(CdStringUtils.isNotEmpty(defaultMemberName) ? defaultMemberName : null))==null) {
            return;
        }
        // An empty table means no default member was resolved, either because there is no
        // hierarchy or because the engine reported the entity unknown, so there is nothing to
        // rename.
        if(defaultMemberRows.isEmpty()) {
            return;
        }
        // evalDefaultMember evaluates a single member expression, so more than one row breaks an
        // internal rule. This is raised as a RuntimeException, which doExecute does not convert
        // into an error response.
        if(defaultMemberRows.size() != 1) {
            throw new RuntimeException("internal error : inconsistent default-member ["+defaultMemberRows.size()+"]");
        }
        
        GviMdxEntitiesDataTable.Row defaultMemberRow = defaultMemberRows.getRow(0);
        String defaultMemberUniqueName = defaultMemberRow.getUniqueName();
        
        membersRows.overrideDefaultMemberName(defaultMemberUniqueName,newDefaultMemberName);
        defaultsRows.overrideDefaultMemberName(defaultMemberUniqueName,newDefaultMemberName);
        noSelectionRows.overrideDefaultMemberName(defaultMemberUniqueName,newDefaultMemberName);
        defaultMemberRows.overrideDefaultMemberName(defaultMemberUniqueName,newDefaultMemberName);
        allMemberRows.overrideDefaultMemberName(defaultMemberUniqueName,newDefaultMemberName);
    }

    private DataTable asGroups(
        GviMdxEntitiesDataTable membersRows,
        GviMdxEntitiesDataTable defaultsRows,
        GviMdxEntitiesDataTable noSelectionRows,
        GviMdxEntitiesDataTable defaultMemberRows,
        GviMdxEntitiesDataTable allMemberRows) throws TypeMismatchException {
        
        // The five tables are added as named groups in a fixed order (members, defaults,
        // noSelection, defaultMember, allMember) and converted in a single call.
        GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable(true, true);
        
        rows.addGroup(GROUP_MEMBERS,membersRows);
        rows.addGroup(GROUP_DEFAULTS,defaultsRows);
        rows.addGroup(GROUP_NO_SELECTION,noSelectionRows);
        rows.addGroup(GROUP_DEFAULT_MEMBER,defaultMemberRows);
        rows.addGroup(GROUP_ALL_MEMBER,allMemberRows);
        
        DataTable asDataTable = rows.asDataTable();
        
        asDataTable.setCustomProperty(PROP_MEMBERS_GROUP, GROUP_MEMBERS);
        asDataTable.setCustomProperty(PROP_DEFAULTS_GROUP, GROUP_DEFAULTS);
        asDataTable.setCustomProperty(PROP_NO_SELECTION_GROUP, GROUP_NO_SELECTION);
        asDataTable.setCustomProperty(PROP_DEFAULT_MEMBER_GROUP, GROUP_DEFAULT_MEMBER);
        asDataTable.setCustomProperty(PROP_ALL_MEMBER_GROUP, GROUP_ALL_MEMBER);
        
        return asDataTable;
    }
    
    /**
     * Turns shorthand member lists into a set expression that the engine can evaluate in two
     * stages. First, text that does not start with "{" is wrapped: a comma list becomes a set with
     * each item bracketed unless it already starts with "[", so "a, [b]" becomes "{[a],[b]}", and
     * a single item "a" becomes "[a]". Second, if the parsed result is made only of one-part
     * identifiers, each one is qualified with hierarchyUniqueName. Anything else is returned in
     * its normalized form.
     */
    private String preProcessMdx(
        OlapSchema schema,
        OlapEngineMdxHelper mdxHelper,
        String mdxFriendlyName,
        String mdx) throws GviErrorException {
        
        String preProcessedMdx = mdx.trim();
        
        if(!preProcessedMdx.startsWith("{")) {
            if(preProcessedMdx.contains(",")) {
                String[] items = preProcessedMdx.split(",");
                
                preProcessedMdx = "{";
                for(int ii=0;ii<items.length;ii++) {
                    String item = items[ii].trim();
                    if(ii > 0) {
                        preProcessedMdx = preProcessedMdx + ",";
                    }
                    if(!item.startsWith("[")) {
                        preProcessedMdx = preProcessedMdx + "[" + item + "]";
                    } else {
                        preProcessedMdx = preProcessedMdx + item;
                    }
                }
                preProcessedMdx = preProcessedMdx + "}";
            } else {
                if(!preProcessedMdx.startsWith("[")) {
                    preProcessedMdx = "[" + preProcessedMdx + "]";
                }
            }
        }
        
        List<String> toPreProcess = new ArrayList<String>();
        
        try {
            
            MdxEntity expr = mdxHelper.parseMdxValueExpression(schema, preProcessedMdx, UUID.randomUUID().toString());
            
            // A set qualifies only if every item is a one-part identifier. The first multi-part
            // identifier or other expression clears the list, and the normalized text is then
            // returned unchanged.
            if(expr instanceof MdxSetExpression set) {
                List<MdxExpression> items = set.getExprs();
                for(MdxExpression item : items) {
                    if(item instanceof MdxIdentifierExpression id) {
                        if(id.getPartCount() == 1) {
                            toPreProcess.add(id.asParsedString());
                        } else {
                            toPreProcess.clear();
                            break;
                        }
                    } else {
                        toPreProcess.clear();
                        break;
                    }
                }
            } else if(expr instanceof MdxIdentifierExpression id) {
                if(id.getPartCount() == 1) {
                    toPreProcess.add(id.asParsedString());
                }
            }
            
            String newDefaultMemberName = CdStringUtils.isNotEmpty(defaultMemberName) ? defaultMemberName : null;
            
            // This return comes before the hierarchy check, so expressions that are already
            // qualified work even when the members MDX produced no members.
            if(toPreProcess.isEmpty()) {
                return preProcessedMdx;
            }
            // Bare names cannot be qualified without a hierarchy, which is set only once the
            // members MDX has yielded at least one member.
            if(hierarchyUniqueName == null) {
                throw new GviErrorException(new GviError(GviErrorCode.FILTER_ERROR,mdxFriendlyName,"hierarchy not resolved yet"));
            }
            
            StringBuilder sb = new StringBuilder();
            
            sb.append("{");
            
            for(int idx=0;idx<toPreProcess.size();idx++) {
                String item = toPreProcess.get(idx);
                if(idx>0) {
                    sb.append(",");
                }
                // An item equal to the configured default member name, ignoring case, maps to the
                // hierarchy's defaultMember() instead of a child lookup. With hierarchy "[Geo]"
                // and items p1 and p2 where p1 matches, the result is
                // "{[Geo].defaultMember(),[Geo].p2}".
                if(newDefaultMemberName != null && newDefaultMemberName.equalsIgnoreCase(item)) {
                    sb.append(hierarchyUniqueName).append(".defaultMember()");
                } else {
                    sb.append(hierarchyUniqueName).append(".").append(item);
                }
            }
            
            sb.append("}");
            
            return sb.toString();
            
        } catch (CdMdxScannerException|MdxParserException e) {
            OlapLoggers.MDX_EVALUATION.warn("MDX set pre-processing error : " + mdxFriendlyName + " MDX",e);
            return mdx;
        }
    }

    /**
     * Evaluates one optional MDX value expression in the cube and turns the result into member
     * rows. Null or empty MDX gives an empty table without touching the engine. preProcessMdx
     * selects shorthand expansion and useFilter selects the caption filter. A GviErrorException
     * thrown by preProcessMdx passes straight through.
     */
    private GviMdxEntitiesDataTable evalMdxExpression(
        OlapEngineRequestContext olapEngineRequestContext,
        OlapNameContext nameContext,
        OlapSchema schema,
        OlapEngineMdxHelper mdxHelper,
        String mdxFriendlyName,
        @Nullable
        String mdx,
        boolean preProcessMdx,
        boolean useFilter) throws GviErrorException {
    
        if((mdx = (CdStringUtils.isEmpty(mdx) ? null : mdx))==null) {
            return new GviMdxEntitiesDataTable(memberFormatter);
        }
        
        try {
        
            if(preProcessMdx) {
                mdx = preProcessMdx(schema, mdxHelper, mdxFriendlyName, mdx);
            }
            
            // The SELECT statement recorded here is only a readable diagnostic detail built around
            // the expression. The evaluation itself calls executeMdxValueExpression below.
            if(cubeName != null) {
                olapEngineRequestContext.onMdxDetailAdded("MDX", schema.getName(), "with member x as 1 select x on 0, "+mdx+" on 1 from [" + cubeName + "]");
            }
            olapEngineRequestContext.onDetailAdded(mdxFriendlyName+" (cube)", cubeName);
            olapEngineRequestContext.onDetailAdded(mdxFriendlyName, mdx);
            
            OlapEntity result = mdxHelper.executeMdxValueExpression(
                schema,
                cubeName,
                mdx,
                UUID.randomUUID().toString());
            
            GviMdxEntitiesDataTable asRows = asIdentifiableList(olapEngineRequestContext.getLocale(),nameContext,mdxFriendlyName,result,useFilter);
            
            return asRows;
            
        } catch (CdMdxException ex) {
            OlapBabylonService babylon = new OlapBabylonService(olapEngineRequestContext.getLocale());
            String message = ex.getError().asMessage(babylon);
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_EVAL_ERROR,mdxFriendlyName,message));
        } catch (OlapEvaluationException ex) {
            // A reference to an unknown member or entity is not treated as an error; it yields an
            // empty group.
            if(ex.isCausedBy(OlapErrorCode.UNKNOWN_ENTITY)) {
                return  new GviMdxEntitiesDataTable(memberFormatter);
            }
            OlapBabylonService babylon = new OlapBabylonService(olapEngineRequestContext.getLocale());
            String message = ex.getError().asMessage(babylon);
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_EVAL_ERROR,mdxFriendlyName,message));
        } catch (EntityTypeMismatchException ex) {
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_MEMBERS_EXPECTED,mdxFriendlyName,ex.mdx));
        }
    }
    
    /**
     * Looks up "<hierarchy>.defaultMember" for the hierarchy fixed by the members MDX and returns
     * it as a table of at most one row, unfiltered. When addDefaultMemberToMembers is set, the
     * found row is also placed at the front of membersRows. The error mapping is the same as in
     * evalMdxExpression.
     */
    private GviMdxEntitiesDataTable evalDefaultMember(
        OlapEngineRequestContext olapEngineRequestContext,
        OlapNameContext nameContext,
        OlapSchema schema,
        OlapEngineMdxHelper mdxHelper,
        GviMdxEntitiesDataTable membersRows
        ) throws GviErrorException {
        
        // Without a resolved hierarchy, for example when the members MDX is empty or matched
        // nothing, no lookup is attempted.
        if(CdStringUtils.isEmpty(hierarchyUniqueName)) {
            return  new GviMdxEntitiesDataTable(memberFormatter);
        }
        String mdxFriendlyName = "Default Member - " + hierarchyUniqueName;
        String mdx = hierarchyUniqueName + ".defaultMember";
        
        try {
            
            olapEngineRequestContext.onDetailAdded(mdxFriendlyName, mdx);
            
            OlapEntity result = mdxHelper.executeMdxValueExpression(
                schema,
                cubeName,
                mdx,
                UUID.randomUUID().toString());
            
            GviMdxEntitiesDataTable asRows = asIdentifiableList(olapEngineRequestContext.getLocale(),nameContext,mdxFriendlyName,result,false);
            
            if(addDefaultMemberToMembers && asRows.size()>0) {
                membersRows.prependDataTable(asRows);
            }
            return asRows;
            
        } catch (CdMdxException ex) {
            OlapBabylonService babylon = new OlapBabylonService(olapEngineRequestContext.getLocale());
            String message = ex.getError().asMessage(babylon);
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_EVAL_ERROR,mdxFriendlyName,message));
        } catch (OlapEvaluationException ex) {
            if(ex.isCausedBy(OlapErrorCode.UNKNOWN_ENTITY)) {
                return  new GviMdxEntitiesDataTable(memberFormatter);
            }
            OlapBabylonService babylon = new OlapBabylonService(olapEngineRequestContext.getLocale());
            String message = ex.getError().asMessage(babylon);
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_EVAL_ERROR,mdxFriendlyName,message));
        } catch (EntityTypeMismatchException ex) {
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_MEMBERS_EXPECTED,mdxFriendlyName,ex.mdx));
        }
    }

    /**
     * Looks up "<hierarchy>.[all]" and returns it as an unfiltered table. An unresolved hierarchy,
     * or one whose unique name starts with "[Measures]", gives an empty table without evaluation.
     */
    private GviMdxEntitiesDataTable evalAllMember(
        OlapEngineRequestContext olapEngineRequestContext,
        OlapNameContext nameContext,
        OlapSchema schema,
        OlapEngineMdxHelper mdxHelper) throws GviErrorException {
        
        if(CdStringUtils.isEmpty(hierarchyUniqueName) || hierarchyUniqueName.startsWith("[Measures]")) {
            return  new GviMdxEntitiesDataTable(memberFormatter);
        }
        
        String mdxFriendlyName = "All Member - " + hierarchyUniqueName;
        String mdx = hierarchyUniqueName + ".[all]";
        
        try {
            
            olapEngineRequestContext.onDetailAdded(mdxFriendlyName, mdx);
            
            OlapEntity result = mdxHelper.executeMdxValueExpression(
                schema,
                cubeName,
                mdx,
                UUID.randomUUID().toString());
            
            GviMdxEntitiesDataTable asRows = asIdentifiableList(olapEngineRequestContext.getLocale(),nameContext,mdxFriendlyName,result,false);
            
            return asRows;
            
        } catch (CdMdxException ex) {
            OlapBabylonService babylon = new OlapBabylonService(olapEngineRequestContext.getLocale());
            String message = ex.getError().asMessage(babylon);
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_EVAL_ERROR,mdxFriendlyName,message));
        } catch (OlapEvaluationException ex) {
            // If the engine reports the [all] member as an unknown entity, the group is simply
            // left empty.
            if(ex.isCausedBy(OlapErrorCode.UNKNOWN_ENTITY)) {
                return  new GviMdxEntitiesDataTable(memberFormatter);
            }
            OlapBabylonService babylon = new OlapBabylonService(olapEngineRequestContext.getLocale());
            String message = ex.getError().asMessage(babylon);
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_EVAL_ERROR,mdxFriendlyName,message));
        } catch (EntityTypeMismatchException ex) {
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_MDX_MEMBERS_EXPECTED,mdxFriendlyName,ex.mdx));
        }
    }

    /**
     * Converts an evaluation result into rows. A tuple set becomes one row per single-member
     * tuple, stopping once maxMemberCount rows exist. Members rejected by the filter do not count
     * toward that limit. A single identifiable result becomes one row with no parent id. Any other
     * result type gives an empty table. Every accepted member must belong to the same hierarchy.
     */
    private GviMdxEntitiesDataTable asIdentifiableList(
        Locale locale,
        OlapNameContext nameContext,
        String mdxFriendlyName,
        OlapEntity result,
        boolean useFilter)
        throws GviErrorException, EntityTypeMismatchException {
        
        GviMdxEntitiesDataTable rows = new GviMdxEntitiesDataTable(memberFormatter);
        
        if(result instanceof OlapTupleSet) {
            
            OlapIterator<? extends OlapTuple> tuples = ((OlapTupleSet)result).getIterator(false);
            OlapTuple tuple;
            
            // The iterator is reset before reading so that iteration starts at the first tuple.
            tuples.reset();
            
            // Maps each added member to its row index plus one. Trove's get returns 0 for an
            // absent key, so subtracting 1 gives -1 for "no parent row". For example, a parent
            // stored at index 0 is kept as 1, and its child gets parent row 0.
            TObjectIntHashMap<OlapMember> memberRows = new TObjectIntHashMap<OlapMember>();
            
            while( ((tuple=tuples.next())!=null) && (maxMemberCount == -1 || rows.size()<maxMemberCount) ) {
                if(tuple.getMemberCount() != 1) {
                    throw new EntityTypeMismatchException(tuple.toMdxString(nameContext,false,-1));
                }
                OlapMember member = tuple.getMember(0);
                
                if(useFilter && !isAcceptingMember(locale, nameContext, member)) {
                    continue;
                }
                // Runs only for accepted members, so filtered-out members never fix or check the
                // hierarchy.
                setAndAssertHierarchyUniqueName(mdxFriendlyName, member);
                
                int parentRowId = -1;
                if(member.getParent() != null) {
                    // A parent that was filtered out, cut off by the limit, or listed after its
                    // child has no entry yet and yields -1.
                    parentRowId = memberRows.get(member.getParent())-1;
                }
                
                // The value is computed before the add, so it is the new row's index plus one,
                // which matches the offset explained above.
                int memberRowId = rows.size()+1;
                memberRows.put(member,memberRowId);
                
                rows.addWithCaption(locale,nameContext,member,parentRowId);
            }
        } else
        if(result instanceof OlapNameIdentifiable) {
            // An identifiable result is handled here as a member.
            OlapMember member = (OlapMember) result;
            if(useFilter && !isAcceptingMember(locale, nameContext, member)) {
                // nothing !!
            } else {
                setAndAssertHierarchyUniqueName(mdxFriendlyName, member);
                rows.addWithCaption(locale,nameContext,member);
            }
        }
        
        return rows;
    }
    
    /**
     * The first member seen fixes hierarchyUniqueName, and every later member from any evaluation
     * in this request must match it or a FILTER_ERROR is raised. The name is taken with
     * DEFAULT_VALUES rather than the caller's naming context, so it can be appended directly into
     * MDX.
     */
    private void setAndAssertHierarchyUniqueName(
        String mdxFriendlyName,
        OlapMember member
        ) throws GviErrorException {
        
        String hName = member.getHierarchy().getUniqueName(OlapNameContext.DEFAULT_VALUES);
        if(hierarchyUniqueName == null) {
            hierarchyUniqueName = hName;
        } else if(!hierarchyUniqueName.equals(hName)) {
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_ERROR,mdxFriendlyName,"inconsistent hierarchy unique name ("+hierarchyUniqueName+"/"+hName+")"));
        }
    }

    /**
     * A member passes if no filter is set, if its lowercased caption contains the filter anywhere,
     * or if its lowercased unique name starts with it. For example, the filter "par" accepts a
     * caption of "Paris", and "[geo]" accepts any unique name beginning with "[Geo]".
     */
    private boolean isAcceptingMember(Locale locale, OlapNameContext nameContext, OlapMember member) {
        
        if(membersMdxFilter == null) {
            return true;
        }
        
        if(member.getCaption(locale,nameContext).toLowerCase().contains(membersMdxFilter)) {
            return true;
        }
        
        return member.getUniqueName(nameContext).toLowerCase().startsWith(membersMdxFilter);
    }
    
    /**
     * Flags member rows whose cell is empty for emptyMeasure, with optional filters applied. It
     * does nothing when there are no member rows or no measure. The statement is compiled, checked
     * for a compilation error and for a WRITE lock, and executed. The unique names of empty axis-0
     * members are then matched against the rows. Unlike the evaluation methods, error messages
     * here are localized with the session user's locale.
     */
    private void processEmptyInformation(
        OlapEngineRequestContext olapEngineRequestContext,
        OlapNameContext nameContext,
        OlapSchema schema,
        OlapEngineMdxHelper mdxHelper,
        GviMdxEntitiesDataTable membersRows) throws GviErrorException {
        
        if(membersRows.isEmpty() || CdStringUtils.isEmpty(emptyMeasure)) {
            return;
        }
        
        String mdx = buildEmptyInformationMdxStatement();
        
        olapEngineRequestContext.onDetailAdded("Empty Members MDX", mdx);
        
        String mdxHash = UUID.randomUUID().toString();
        Set<String> emptyUniqueNames = new HashSet<String>();
        
        OlapEngineMdxStatementCompilationInfo compilationInfo = mdxHelper.compileMdxStatement(schema.getName(), mdx, mdxHash);
        OlapStatementInstr statementInstr = compilationInfo.getStatementInstr();
        
        // Check Compilation
        if(statementInstr == null) {
            OlapResStatementDataSet result = compilationInfo.getResult();
            if(result instanceof OlapResErrorMdxStatementDataSet) {
                OlapResErrorMdxStatementDataSet errorResult = ((OlapResErrorMdxStatementDataSet)result);
                CdError error = errorResult.getException().getError();
                
                Locale locale = olapEngineRequestContext.getSessionContext().getUserLocale();
                CdBabylonService babylon = new OlapBabylonService(locale);
                
                throw new GviErrorException(new GviError(GviErrorCode.FILTER_ERROR,"emptyFilters",error.asMessage(babylon)));
            } else
            if(result != null) {
                throw new GviErrorException(new GviError(GviErrorCode.FILTER_ERROR,"emptyFilters","unexpected compilation result : "+ result.getFriendlyTypeName()));
            } else {
                throw new GviErrorException(new GviError(GviErrorCode.FILTER_ERROR,"emptyFilters","unexpected compilation status"));
            }
        }
        DorveFenSchemaAccessLockMode schemaAccessLockMode = statementInstr.getSchemaAccessLockMode();
        // The schema was acquired for reading only, so a statement that needs a WRITE lock is
        // rejected before it runs.
        if(schemaAccessLockMode == DorveFenSchemaAccessLockMode.WRITE) {
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_ERROR,"emptyFilters","unexpected WRITE schema lock"));
        }
        
        OlapResStatementDataSet result = mdxHelper.executeMdxStatement(compilationInfo,schema);
        
        if(result instanceof OlapResSelectStatementDataSet) {
            OlapResSelectStatementDataSet res = (OlapResSelectStatementDataSet)result;
            OlapResCellData cellData = res.getCells();
            OlapResAxis[] axes = res.getAxes();
            OlapResAxis axis = axes[0];
            List<OlapTuple> tuples = axis.getTuples();
            // The statement has only axis 0, so the cell index equals the tuple index. Each tuple
            // holds one member, because the members MDX already passed the single-member check in
            // asIdentifiableList.
            for(int idx=0;idx<tuples.size();idx++) {
                OlapResCell cell = cellData.getCell(idx);
                if(cell.isEmpty()) {
                    OlapTuple tuple = tuples.get(idx);
                    OlapMember tupleMember = tuple.getMember(0);
                    // Unique names are taken in the same naming context that the member rows used,
                    // so addEmptyInformation can compare them as plain strings.
                    emptyUniqueNames.add(tupleMember.getUniqueName(nameContext));
                }
            }
            addEmptyInformation(membersRows, emptyUniqueNames);
        } else
        if(result instanceof OlapResErrorMdxStatementDataSet) {
            OlapResErrorMdxStatementDataSet errorResult = ((OlapResErrorMdxStatementDataSet)result);
            CdError error = errorResult.getException().getError();
            
            Locale locale = olapEngineRequestContext.getSessionContext().getUserLocale();
            CdBabylonService babylon = new OlapBabylonService(locale);
            
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_ERROR,"emptyFilters",error.asMessage(babylon)));
        } else {
            throw new GviErrorException(new GviError(GviErrorCode.FILTER_ERROR,"emptyFilters","unexpected result type : "+result.getFriendlyTypeName()));
        }
    }
    
    /**
     * Builds the emptiness query from the raw members MDX, not from the filtered rows. Each empty
     * filter goes on its own axis of a subselect, and the measure becomes the slicer. With members
     * M, filters F1 and F2, cube Sales and measure X, the result is "select M on 0 from ( select
     * F1 on 0 , F2 on 1 from [Sales] ) where X".
     */
    private String buildEmptyInformationMdxStatement() {
        StringBuilder statement = new StringBuilder();
        
        statement.append("select ").append(membersMdx).append(" on 0 ");
        
        if(emptyFilters != null && !emptyFilters.isEmpty()) {
            statement.append("from ( select ");
            
            for(int ii=0; ii<emptyFilters.size(); ii++) {
                String emptyFilter = emptyFilters.get(ii);
                if(ii>0) {
                    statement.append(", ");
                }
                statement.append(emptyFilter).append(" on ").append(ii).append(" ");
            }
            
            statement.append("from [").append(cubeName).append("] ) ");
        } else {
            statement.append("from [").append(cubeName).append("] ");
        }
        
        statement.append("where ").append(emptyMeasure);
        
        return statement.toString();
    }
    
    /**
     * Sets the empty flag on every row whose unique name is in the set. Rows not in the set keep
     * their current flag.
     */
    private void addEmptyInformation(GviMdxEntitiesDataTable membersRows, Set<String> emptyUniqueNames) {
        if(!emptyUniqueNames.isEmpty()) {
            membersRows.forEachRow(new GviMdxEntitiesDataTable.RowHandler() {
                @Override
                public void onRow(GviMdxEntitiesDataTable.Row row) {
                    if(emptyUniqueNames.contains(row.getUniqueName())) {
                        row.setEmpty(true);
                    }
                }
            });
        }
    }
    
    // ——————————————————————————————————————————————————————————————————————————
    // Utils

    static class EntityTypeMismatchException extends Throwable {
        private static final long serialVersionUID = -1414600550521174824L;
        
        /**
         * Holds the MDX of the offending tuple so callers can put it in a
         * FILTER_MDX_MEMBERS_EXPECTED error.
         */
        final String mdx;
        
        EntityTypeMismatchException(String mdx) {
            super(mdx);
            this.mdx = mdx;
        }
    }

    /**
     * Carries a GviError out of nested helpers up to doExecute, which passes it to asError. It
     * extends Throwable rather than Exception, so it is checked and is not caught by catch
     * (Exception) clauses.
     */
    static class GviErrorException extends Throwable {
        private static final long serialVersionUID = 2982287095842821235L;
        
        final GviError error;
        
        public GviErrorException(GviError error) {
            super(error.toString());
            this.error = error;
        }
    }
    
    // ——————————————————————————————————————————————————————————————————————————
    // Data

    private final int maxMemberCount;

    /**
     * Used twice: evaluated as the members group, and inserted verbatim on axis 0 of the emptiness
     * query.
     */
    private final String membersMdx;
    
    @Nullable
    private final String membersMdxFilter;

    @Nullable
    private final String defaultsMdx;

    /**
     * When set, the resolved default member is prepended to the members group as well as returned
     * in its own group.
     */
    private final boolean addDefaultMemberToMembers;
    
    /**
     * Replacement display name for the default member. preProcessMdx also uses it, ignoring case,
     * to map a bare item to defaultMember().
     */
    @Nullable
    private final String defaultMemberName;

    @Nullable
    private final String noSelectionMdx;

    /**
     * Slicer of the emptiness query. When null or empty, no row is ever flagged as empty.
     */
    @Nullable
    private final String emptyMeasure;

    /**
     * Subselect axes of the emptiness query, placed in list order on axis 0, 1 and so on. When
     * null or empty, the query reads the cube directly.
     */
    @Nullable
    private final List<String> emptyFilters;
    
    @Nullable
    private final String memberIdFormatter;
    
    @Nullable
    private final String memberCaptionFormatter;
    
    private final GviMdxEntityFormatter memberFormatter;
    /**
     * The only mutable state in the class. It is set by the first accepted member and then
     * required by pre-processing, the default-member and all-member lookups, and every later
     * consistency check, which is why the evaluations in doExecute must keep their order.
     */
    private String hierarchyUniqueName;
}
