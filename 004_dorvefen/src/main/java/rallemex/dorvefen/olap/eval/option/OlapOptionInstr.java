package rallemex.dorvefen.olap.eval.option;

import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.literal.OlapLiteralPreparedInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * A function flag argument (e.g. SELF_AND_AFTER), evaluated as the option entity itself.
 */
public class OlapOptionInstr extends OlapInstr {
    private final OlapOption option;

    public OlapOptionInstr(OlapInstrLocationRange locationRange, OlapOption option) {
        super(locationRange);
        this.option = option;
    }

    public OlapOption getOption() {
        return option;
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // Prepared as a literal: the option evaluates to itself with no context lookup.
        return new OlapLiteralPreparedInstr(this, option);
    }

    @Override
    public String typeForError() {
        // Names this kind of argument in error messages.
        return "OPTION";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        v.visit(this);
    }

    @Override
    public String toStringForDebugger() {
        // String.valueOf prints "null" for a null option instead of throwing.
        return String.valueOf(option);
    }
}
