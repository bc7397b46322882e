package rallemex.dorvefen.olap.eval.catmember;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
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
        throw new CdProgrammingException("internal error: [CREATE CATEGORY MEMBER] declarations are not registered by this engine");
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE CATEGORY MEMBER : " + id;
    }
}
