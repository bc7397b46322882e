package rallemex.dorvefen.olap.eval.function;

import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * Call of an MDX function or operator with its compiled arguments; a missing (empty) argument is
 * a null entry.
 */
public class OlapFunctionCallInstr extends OlapCallInstr {
    /**
     * How the call was written: Name(args), arg0.Name(args), arg0.Name (property) or as an
     * operator.
     */
    public enum Notation {
        FUNCTION_REGULAR,
        FUNCTION_POSTFIXED,
        PROPERTY,
        OPERATOR
    }

    private final Notation notation;
    private final OlapFunction function;
    /**
     * May hold null entries for missing arguments; every use in this class checks for null.
     */
    private final OlapInstr[] args;

    public OlapFunctionCallInstr(OlapInstrLocationRange locationRange, Notation notation, OlapFunction function, OlapInstr[] args) {
        super(locationRange);
        this.notation = notation;
        this.function = function;
        this.args = args;
        // Links each argument back to this call, so doPrepareLimit can find an enclosing Head call
        // through getParent.
        for (OlapInstr arg : args) {
            if (arg != null) {
                arg.setParent(this);
            }
        }
    }

    public Notation getNotation() {
        return notation;
    }

    public OlapFunction getFunction() {
        return function;
    }

    public String getFunctionName() {
        return function.getName();
    }

    public OlapInstr[] getArgs() {
        return args;
    }

    @Override
    public String typeForError() {
        return "FUNCTION " + function.getName();
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // Arguments are visited only when the visitor accepts this call, in argument order,
        // skipping missing ones.
        if (v.visit(this)) {
            for (OlapInstr arg : args) {
                if (arg != null) {
                    arg.accept(v);
                }
            }
        }
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // args is passed as it is, nulls included; the function prepares each non-null entry.
        return function.prepareFunctionCall(context, this, args);
    }

    @Override
    public String toStringForDebugger() {
        // Arguments are elided; only the function name and the notation show.
        switch (notation) {
            case PROPERTY:
                return "(...)." + function.getName();
            case FUNCTION_POSTFIXED:
                return "(...)." + function.getName() + "(...)";
            case OPERATOR:
                return "... " + function.getName() + " ...";
            default:
                return function.getName() + "(...)";
        }
    }
}
