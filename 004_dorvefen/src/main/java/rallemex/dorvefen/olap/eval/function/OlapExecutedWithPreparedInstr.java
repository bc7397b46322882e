package rallemex.dorvefen.olap.eval.function;

import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;

/**
 * Instruction evaluated through its prepared form, within an evaluation context of type C.
 */
public abstract class OlapExecutedWithPreparedInstr<C extends OlapEvaluationContext> extends OlapInstr<C> {
    /**
     * Only passes the source location up. C narrows the evaluation context the instruction needs.
     */
    protected OlapExecutedWithPreparedInstr(OlapInstrLocationRange locationRange) {
        super(locationRange);
    }
}
