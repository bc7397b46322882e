package rallemex.dorvefen.olap.eval.calcmember;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.cmember.OlapCalculatedMemberManager;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapCalculatedMember;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapMemberFactory;
import rallemex.dorvefen.olap.entity.result.OlapResBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.eval.create.OlapCreateStatementExecutionContext;
import rallemex.dorvefen.olap.eval.create.OlapCreateStatementInstr;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.OlapCreateCalcMemberEvaluationContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * CREATE [SESSION] MEMBER id AS formula [, properties]: a calculated member of the schema (or of the session).
 */
public class OlapCreateCalcMemberStatementInstr extends OlapCreateStatementInstr<OlapCreateStatementExecutionContext> {
    private final OlapInstrLocationRange idRange;
    private final boolean sessionScoped;
    private final MdxIdentifierExpression parseId;
    private final OlapEntityIdentifier id;
    private final OlapInstr formula;
    private final OlapCellProperties properties;

    public OlapCreateCalcMemberStatementInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange locationRange, boolean sessionScoped,
                                              MdxIdentifierExpression parseId, OlapEntityIdentifier id, OlapInstr formula, OlapCellProperties properties) {
        super(locationRange);
        this.idRange = idRange;
        this.sessionScoped = sessionScoped;
        this.parseId = parseId;
        this.id = id;
        this.formula = formula;
        this.properties = properties;
        formula.setParent(this);
    }

    public OlapInstrLocationRange getIdRange() {
        return idRange;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public MdxIdentifierExpression getParseId() {
        return parseId;
    }

    public OlapEntityIdentifier getId() {
        return id;
    }

    public OlapInstr getFormula() {
        return formula;
    }

    public OlapCellProperties getProperties() {
        return properties;
    }

    @Override
    public String typeForError() {
        return "CREATE MEMBER";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            formula.accept(v);
        }
    }

    @Override
    protected OlapCreateStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                                                          @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        return new OlapCreateStatementExecutionContext(requestContext, requestContext.getOlapEngineProperties().override(properties),
                instrExecutionListener, schema, "CREATE MEMBER".toLowerCase());
    }

    /**
     * A schema-wide declaration needs the builder permission; a session one needs a session. The
     * member goes to the calculated measures of the cube, or to the calculated members of the
     * schema; a session member is kept beside them by the session (see OlapEngineSessionContext).
     */
    @Override
    protected OlapEntity doExecute(OlapCreateStatementExecutionContext context) {
        // Checked first: a schema-wide member needs the builder permission, while a session one
        // does not.
        if (!sessionScoped && !context.getRequestContext().getApplicationPermissions().isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }
        // A session member needs a session to hold it, so a sessionless request is refused.
        if (sessionScoped && context.getRequestContext().isSessionLess()) {
            throw new OlapEvaluationException(context, OlapErrorCode.MDX_SESSION_MISMATCH, "member");
        }
        final OlapSchema schema = context.getSchema();
        // Prepare mode stops after the checks above; nothing is looked up or added.
        if (context.isPrepareExecutionMode()) {
            return createResult(schema, "preparing");
        }
        final OlapNameContext nameContext = context.getNameContext();
        // A mutable copy, because the cube part and the name part are removed below.
        final List<OlapEntityIdentifierPart> parts = new ArrayList<>();
        for (int ii = 0; ii < id.getPartCount(); ii++) {
            parts.add(id.getPart(ii));
        }
        // CREATE MEMBER [cube].[dim]...[name]: the cube is optional when the schema has one cube.
        OlapCube cube = parts.size() > 2 ? schema.lookupCubeByName(context.getSchemaPermissions(), nameContext, parts.get(0).asName()) : null;
        // With three or more parts the first is tried as a cube name. If no cube has that name,
        // all parts stay and the default cube is used. For example, [Sales].[Time].[X] drops
        // [Sales] when it is a cube.
        if (cube != null) {
            parts.remove(0);
        } else {
            cube = schema.lookupCubeByNameEx(context.getSchemaPermissions(), nameContext, null);
        }
        // At least one anchor part and the name must remain, e.g. [X] alone is an orphan.
        if (cube == null || parts.size() < 2) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
        }
        // The last part becomes the member name and the rest identifies its anchor.
        final String name = parts.remove(parts.size() - 1).asName();
        final OlapNonScalarEntity anchor = cube.lookupEntityByMdxIdentifier(nameContext, context.getDimensionsPermissions(), null, null, new OlapEntityIdentifier(parts));
        // An anchor that resolves to nothing is an orphan, like a missing cube.
        if (anchor.isMdxNull()) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
        }
        final OlapCreateCalcMemberEvaluationContext ccontext = new OlapCreateCalcMemberEvaluationContext(context, cube);
        // Drawn before the anchor type check below, so a CALC_MEMBER_ANCHOR_TYPE failure still
        // uses up an order number. It comes from the schema for session members too.
        final long declarationOrder = schema.getNextCalcMemberDeclarationOrder();
        final OlapCalculatedMember member;
        // A member anchor becomes the parent; any other anchor must yield a level.
        if (anchor instanceof OlapMember parent) {
            member = OlapMemberFactory.createOlapCalculatedMember(ccontext, false, declarationOrder, name, parent, idRange, formula, properties, null);
        } else {
            final OlapLevel level = anchorLevel(anchor);
            if (level == null) {
                throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ANCHOR_TYPE, id.asString(), anchor.getFriendlyTypeName());
            }
            member = OlapMemberFactory.createOlapCalculatedMember(ccontext, false, declarationOrder, name, level, idRange, formula, properties, null);
        }
        // Measures go to the cube's manager and every other dimension to the schema's.
        final OlapCalculatedMemberManager calcMemberManager = member.getDimension().isMeasures() ? cube.getCalcMemberManager() : schema.getCalcMemberManager();
        if (sessionScoped) {
            // A session member is held by the session; the manager itself is not changed here.
            context.getRequestContext().getSessionContext().addCalculatedMember(calcMemberManager, member);
        } else {
            calcMemberManager.addCalculatedMember(member);
        }
        // The last argument is true only for schema-wide members.
        onScriptStatementApplied(context, schema, !sessionScoped);
        return createResult(schema, id.asString());
    }

    /**
     * A member created under a level, a hierarchy or a single hierarchy dimension has no parent.
     */
    @Nullable
    private static OlapLevel anchorLevel(OlapNonScalarEntity anchor) {
        // A hierarchy gives its first level. A dimension gives one only when it has exactly one
        // hierarchy; otherwise null, so the caller reports the anchor type.
        if (anchor instanceof OlapLevel level) {
            return level;
        }
        if (anchor instanceof OlapHierarchy hierarchy) {
            return hierarchy.getFirstLevel();
        }
        if (anchor instanceof OlapDimension dimension && dimension.getHierarchies().size() == 1) {
            return dimension.getHierarchies().get(0).getFirstLevel();
        }
        return null;
    }

    private static OlapResBlankStatementDataSet createResult(OlapSchema schema, String memberName) {
        // Only the script info carries the member name; the data set itself is blank.
        return new OlapResBlankStatementDataSet(schema.getName(), "?") {
            @Override
            public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
                return new OlapResScriptInfo("create member", memberName);
            }
        };
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE MEMBER : " + id;
    }
}
