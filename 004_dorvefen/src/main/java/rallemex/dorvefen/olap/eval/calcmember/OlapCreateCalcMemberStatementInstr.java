package rallemex.dorvefen.olap.eval.calcmember;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.id.OlapEntityIdentifier;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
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
        throw new CdProgrammingException("internal error: [CREATE MEMBER] declarations are not registered by this engine");
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE MEMBER : " + id;
    }
}
