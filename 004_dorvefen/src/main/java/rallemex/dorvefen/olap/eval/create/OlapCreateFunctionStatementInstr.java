package rallemex.dorvefen.olap.eval.create;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.result.OlapResBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.OlapCreateFunctionStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * CREATE [SESSION] FUNCTION: a schema function is added to the declared functions of the schema
 * (builder permission needed), a session one to those of the session for the schema; the
 * statements compiled after it in the same script see both.
 */
public class OlapCreateFunctionStatementInstr extends OlapCreateStatementInstr<OlapCreateFunctionStatementExecutionContext> {
    private final boolean sessionScoped;
    private final OlapDeclaredFunction function;

    public OlapCreateFunctionStatementInstr(OlapInstrLocationRange range, boolean sessionScoped, OlapDeclaredFunction function) {
        super(range);
        this.sessionScoped = sessionScoped;
        this.function = function;
        function.getBody().setParent(this);
    }

    @Override
    protected OlapCreateFunctionStatementExecutionContext doSetupExecutionContext(OlapEngineRequestContext requestContext, @Nullable List<OlapProperty> properties,
                                                                                  @Nullable OlapInstrExecListener instrExecutionListener, OlapSchema schema) {
        return new OlapCreateFunctionStatementExecutionContext(requestContext, requestContext.getOlapEngineProperties().override(properties), instrExecutionListener, schema);
    }

    @Override
    protected OlapEntity doExecute(OlapCreateFunctionStatementExecutionContext context) {
        final OlapSchema schema = context.getSchema();
        if (sessionScoped) {
            if (context.getRequestContext().isSessionLess())
                throw new OlapEvaluationException(context, OlapErrorCode.MDX_SESSION_MISMATCH, "function");
            if (!context.isPrepareExecutionMode()) {
                context.getRequestContext().getSessionContext().addDeclaredFunction(schema, function);
                onScriptStatementApplied(context, schema, false);
            }
        } else {
            if (!context.getRequestContext().getApplicationPermissions().isBuilderEnabled())
                throw new OlapEvaluationException(context, OlapErrorCode.NOT_AUTHORIZED, "app.builder");
            if (!context.isPrepareExecutionMode()) {
                schema.getFunctionRepository().addDeclaredFunctionIfNotContained(getLocationRange(), context.getSchemaPermissions(), function);
                onScriptStatementApplied(context, schema, true);
            }
        }
        final String name = function.getName();
        return new OlapResBlankStatementDataSet(schema.getName(), "?") {
            @Override
            public OlapResScriptInfo asScriptResultInfo(CdBabylonService babylon) {
                return new OlapResScriptInfo("create function", name);
            }
        };
    }

    @Override
    public String typeForError() {
        return "CREATE FUNCTION";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this))
            function.getBody().accept(v);
    }

    @Override
    public String toStringForDebugger() {
        return "CREATE FUNCTION : " + function.getName();
    }
}
