package rallemex.dorvefen.olap.eval.catmember;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchyScope;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifierPart;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.member.OlapRegularCategoryMember;
import rallemex.dorvefen.olap.entity.result.OlapResBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.catmember.OlapCategoryMemberProperties;
import rallemex.dorvefen.olap.eval.create.OlapCreateStatementExecutionContext;
import rallemex.dorvefen.olap.eval.create.OlapCreateStatementInstr;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * CREATE [SESSION] [CALCULATED] CATEGORY MEMBER id AS formula [, properties]: a member of a category hierarchy grouping the tuples of the formula.
 */
public class OlapCreateCategoryMemberStatementInstr extends OlapCreateStatementInstr<OlapCreateStatementExecutionContext> {
    private final OlapInstrLocationRange idRange;
    private final boolean sessionScoped;
    private final MdxIdentifierExpression parseId;
    private final OlapEntityIdentifier id;
    private final boolean dynamicEvaluation;
    private final boolean calculated;
    private final OlapInstr formula;
    private final OlapCategoryMemberProperties properties;

    public OlapCreateCategoryMemberStatementInstr(OlapInstrLocationRange idRange, OlapInstrLocationRange locationRange, boolean sessionScoped,
                                                  MdxIdentifierExpression parseId, OlapEntityIdentifier id, boolean dynamicEvaluation, boolean calculated,
                                                  OlapInstr formula, OlapCategoryMemberProperties properties) {
        super(locationRange);
        this.idRange = idRange;
        this.sessionScoped = sessionScoped;
        this.parseId = parseId;
        this.id = id;
        this.dynamicEvaluation = dynamicEvaluation;
        this.calculated = calculated;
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

    public boolean isDynamicEvaluation() {
        return dynamicEvaluation;
    }

    public boolean isCalculated() {
        return calculated;
    }

    public OlapCategoryMemberProperties getProperties() {
        return properties;
    }

    @Override
    public String typeForError() {
        return "CREATE CATEGORY MEMBER";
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
                instrExecutionListener, schema, "CREATE CATEGORY MEMBER".toLowerCase());
    }

    /**
     * A schema-wide declaration needs the builder permission; a session one needs a session.
     */
    @Override
    protected OlapEntity doExecute(OlapCreateStatementExecutionContext context) {
        if (!sessionScoped && !context.getRequestContext().getApplicationPermissions().isBuilderEnabled()) {
            throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
        }
        if (sessionScoped && context.getRequestContext().isSessionLess()) {
            throw new OlapEvaluationException(context, OlapErrorCode.MDX_SESSION_MISMATCH, "member");
        }
        final OlapSchema schema = context.getSchema();
        if (context.isPrepareExecutionMode()) {
            return createResult(schema, "preparing");
        }
        final OlapNameContext nameContext = context.getNameContext();
        final List<OlapEntityIdentifierPart> parts = new ArrayList<>();
        for (int ii = 0; ii < id.getPartCount(); ii++) {
            parts.add(id.getPart(ii));
        }
        // CREATE CATEGORY MEMBER [cube].[dim]...[parent].[name]: the cube is optional when the schema has one cube.
        OlapCube cube = parts.size() > 2 ? schema.lookupCubeByName(context.getSchemaPermissions(), nameContext, parts.get(0).asName()) : null;
        if (cube != null) {
            parts.remove(0);
        } else {
            cube = schema.lookupCubeByNameEx(context.getSchemaPermissions(), nameContext, null);
        }
        if (cube == null || parts.size() < 2) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
        }
        final String name = parts.remove(parts.size() - 1).asName();
        final OlapNonScalarEntity parent = cube.lookupEntityByMdxIdentifier(nameContext, context.getDimensionsPermissions(), null, null, new OlapEntityIdentifier(parts));
        if (parent.isMdxNull()) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ORPHAN, id.asString());
        }
        if (!(parent instanceof OlapMember parentMember) || !parentMember.getHierarchy().acceptCategoryMembers()) {
            throw new OlapEvaluationException(context, OlapErrorCode.CALC_MEMBER_ANCHOR_TYPE, id.asString(), parent.getFriendlyTypeName());
        }
        final OlapHierarchyScope scope = sessionScoped ? OlapHierarchyScope.SESSION : OlapHierarchyScope.SCHEMA;
        final OlapRegularCategoryMember member = new OlapRegularCategoryMember(context, this, scope, id, dynamicEvaluation, formula, properties, parentMember, name);
        member.getLevel().addMember(member, false);
        parentMember.addChild(null, member);
        onScriptStatementApplied(context, schema, !sessionScoped);
        return createResult(schema, id.asString());
    }

    private static OlapResBlankStatementDataSet createResult(OlapSchema schema, String memberName) {
        return new OlapResBlankStatementDataSet(schema.getName(), "?") {
            @Override
            public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
                return new OlapResScriptInfo("create category member", memberName);
            }
        };
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE CATEGORY MEMBER : " + id;
    }
}
