package rallemex.dorvefen.olap.eval.method;

import rallemex.common.classes.CdClassRepository;
import rallemex.dorvefen.olap.eval.execinstr.OlapGenericMethodPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * Method call or field read on the Java value of an expression.
 */
public class OlapJavaObjectMethodCallInstr extends OlapMethodCallInstr {
    private final OlapInstr thisObject;
    private final boolean isField;
    private final OlapMethodCallArgInstr[] args;

    public OlapJavaObjectMethodCallInstr(OlapInstrLocationRange locationRange, OlapInstr thisObject, CdClassRepository classRepository,
                                         String methodName, boolean isField, OlapMethodCallArgInstr[] args) {
        super(locationRange, classRepository, methodName);
        this.thisObject = thisObject;
        this.isField = isField;
        this.args = args;
        // Children point back to this call as their parent.
        thisObject.setParent(this);
        for (OlapMethodCallArgInstr arg : args) {
            arg.setParent(this);
        }
    }

    @Override
    public String getModuleName() {
        // Static module calls use the same module name; the two differ only by call notation, "->"
        // here and "!" there.
        return "J";
    }

    public boolean isField() {
        return isField;
    }

    @Override
    public String typeForError() {
        return "J OBJECT METHOD CALL";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // The object comes first, then the arguments in order, matching the slot order built in
        // doPrepare.
        if (v.visit(this)) {
            thisObject.accept(v);
            for (OlapMethodCallArgInstr arg : args) {
                arg.accept(v);
            }
        }
    }

    /**
     * The object is prepared as the first argument (see OlapJavaObjectMethodHelper).
     */
    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // There is one slot more than args. Slot 0 holds the object, so argument ii lands in slot
        // ii + 1; for example, x->f(a, b) gives [x, a, b].
        OlapPreparedInstr[] pArgs = new OlapPreparedInstr[args.length + 1];
        pArgs[0] = thisObject.prepare(context);
        for (int ii = 0; ii < args.length; ii++) {
            pArgs[ii + 1] = args[ii].prepare(context);
        }
        return new OlapGenericMethodPreparedInstr(this, new OlapJavaObjectMethodHelper(this, isField), null, pArgs);
    }
}
