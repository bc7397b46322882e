package rallemex.dorvefen.olap.eval.select;

import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementExecutionContext;

/**
 * A write-back statement (UPDATE CUBE, transactions): it changes the facts, so it needs the write
 * lock and its result is never cached.
 */
public abstract class OlapWriteBackStatementInstr<C extends OlapMdxStatementExecutionContext> extends OlapStatementInstr<C> {

    protected OlapWriteBackStatementInstr(OlapInstrLocationRange locationRange) {
        super(locationRange);
    }

    /**
     * Every write-back statement takes the WRITE schema access lock. Subclasses inherit this, so
     * none of them can run under a weaker mode.
     */
    @Override
    public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
        return DorveFenSchemaAccessLockMode.WRITE;
    }
}
