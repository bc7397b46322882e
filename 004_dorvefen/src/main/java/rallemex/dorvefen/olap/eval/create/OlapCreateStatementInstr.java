package rallemex.dorvefen.olap.eval.create;

import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.script.OlapScriptInformation;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

/**
 * CREATE statement (SET, MEMBER, CATEGORY MEMBER...): it changes the schema (or the session),
 * hence runs under the schema write lock and tells the engine once applied.
 */
public abstract class OlapCreateStatementInstr<C extends OlapMdxStatementExecutionContext> extends OlapStatementInstr<C> {
    protected OlapCreateStatementInstr(OlapInstrLocationRange locationRange) {
        super(locationRange);
    }

    /**
     * Every CREATE takes the write lock, including session-scoped statements and prepare mode.
     */
    @Override
    public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
        return DorveFenSchemaAccessLockMode.WRITE;
    }

    /**
     * Tells the engine (caches, permissions, listeners) that the statement changed the schema
     * (schemaScoped) or the session.
     */
    protected void onScriptStatementApplied(C context, OlapSchema schema, boolean schemaScoped) {
        OlapEngineRequestContext requestContext = context.getRequestContext();
        // typeForError() doubles as the statement type in the script information.
        requestContext.getOlapEngineComponent().scriptStatementApplied(requestContext, schema, new OlapScriptInformation(typeForError(), schemaScoped));
    }
}
