package rallemex.dorvefen.olap.eval.select;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.olap.schema.OlapSchema;

/**
 * A statement of an MDX script: executed within its own statement context.
 */
public abstract class OlapStatementInstr<C extends OlapMdxStatementExecutionContext> extends OlapInstr implements IExecuteStatementInstr {

    protected OlapStatementInstr(OlapInstrLocationRange locationRange) {
        super(locationRange);
    }

    @Override
    public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
        // Default for statements: a read lock on the schema; subclasses that change the schema
        // need to override it.
        return DorveFenSchemaAccessLockMode.READ;
    }

    @Override
    public boolean isResultCacheEnabled() {
        // Off by default; a statement opts in by overriding it.
        return false;
    }

    /**
     * Executes the statement for the schema; prepareExecutionMode: checked only, nothing changed.
     */
    public OlapEntity execute(OlapEngineRequestContext requestContext,
                              @Nullable List<OlapProperty> properties,
                              @Nullable OlapInstrExecListener instrExecutionListener,
                              OlapSchema schema,
                              boolean prepareExecutionMode) {
        // The context is built first, then told whether this run is checked only, before anything
        // is executed.
        final C context = doSetupExecutionContext(requestContext, properties, instrExecutionListener, schema);
        context.setPrepareExecutionMode(prepareExecutionMode);
        try {
            return doExecute(context);
        } finally {
            // Runs even when the execution throws, so the statement context is always closed.
            context.onStatementDone();
        }
    }

    protected abstract C doSetupExecutionContext(OlapEngineRequestContext requestContext,
                                                 @Nullable List<OlapProperty> properties,
                                                 @Nullable OlapInstrExecListener instrExecutionListener,
                                                 OlapSchema schema);

    protected abstract OlapEntity doExecute(C context);

    /**
     * A statement is executed, never prepared as an expression.
     */
    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // Always thrown: a statement goes through execute(), not through the expression
        // preparation.
        throw new CdProgrammingException("internal error: a statement is executed, not prepared [" + typeForError() + "]");
    }
}
