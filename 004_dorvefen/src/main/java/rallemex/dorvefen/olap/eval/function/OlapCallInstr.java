package rallemex.dorvefen.olap.eval.function;

import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;

/**
 * Call of a function or method with arguments.
 */
public abstract class OlapCallInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext> {
    protected OlapCallInstr(OlapInstrLocationRange locationRange) {
        super(locationRange);
    }

    @Override
    public String typeForError() {
        // Word naming this kind of instruction in error messages; subclasses may give a more
        // precise one.
        return "CALL";
    }
}
