package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * One argument of a method call; prepared as the argument expression itself.
 */
public class OlapMethodCallArgInstr extends OlapInstr {
    /**
     * index is only used for display.
     */
    private final int index;
    private final OlapInstr arg;

    public OlapMethodCallArgInstr(OlapInstrLocationRange locationRange, int index, OlapInstr arg) {
        super(locationRange);
        this.index = index;
        this.arg = arg;
        arg.setParent(this);
    }

    public int getIndex() {
        return index;
    }

    public OlapInstr getArg() {
        return arg;
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // Adds no prepared instruction of its own. The caller gets the argument's, so this wrapper
        // is gone after prepare.
        return arg.prepare(context);
    }

    @Override
    public String typeForError() {
        return "METHOD ARGUMENT";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            arg.accept(v);
        }
    }

    @Override
    public String toStringForDebugger() {
        // Only the position is shown, not the argument expression.
        return "arg[" + index + "]";
    }
}
