/*
 * Base for instructions prepared for evaluation, each wrapping its source OlapInstr for location,
 * error context and debug text. Evaluation runs from eval, optionally through a listener wrapper,
 * into doEval. doEval pushes this instruction as current on the GFContext, asks the subclass for a
 * fresh GF tree through buildGFTree, gets a tuple evaluator from the tree, executes it and then
 * restores the previous current instruction. The quick conversions to member, tuple or list set
 * come in pairs: each to* method should be called only after its is*Applicable partner returns
 * true, since the defaults report false and throw.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.common.exception.programming.CdDoNotCallMeProgrammingException;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.Locale;

public abstract class OlapPreparedInstr<T extends OlapInstr> {
    /**
     * Source instruction; copies made through the protected copy constructor share it.
     */
    protected final T instr;

    public OlapPreparedInstr(T instr) {
        this.instr = instr;
    }

    protected OlapPreparedInstr(OlapPreparedInstr<T> other) {
        this.instr = other.instr;
    }

    public OlapInstrLocationRange getLocationRange() {
        return instr.getLocationRange();
    }

    public IOlapEvaluationExceptionContext createErrorContext() {
        // The error context always uses English and the default naming values, whatever the
        // caller's settings.
        return instr.createErrorContext(Locale.ENGLISH, OlapNameContext.DEFAULT_VALUES, false);
    }

    public String typeForError() {
        return instr.typeForError();
    }

    protected boolean isDebugged() {
        return false;
    }

    public boolean isNullLiteral() {
        return false;
    }

    public boolean isTupleOrLiteral() {
        return isTuple() || isLiteral();
    }

    public boolean isTuple() {
        return false;
    }

    public boolean isLiteral() {
        return false;
    }

    /**
     * Default: scalar exactly when this is a tuple or a literal; the type context is not used
     * here.
     */
    public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
        return isTupleOrLiteral();
    }

    public OlapEntity eval(GFContext context, boolean markedForValueEvaluation) {
        OlapInstrExecListener listener = context.getInstrExecListener();
        // Listener notifications happen only when a listener is set and isDebugged returns true;
        // the base isDebugged returns false, so only subclasses that override it are listened to.
        if ((listener != null) && isDebugged())
            return doEvalAndListen(context, markedForValueEvaluation, listener);
        else
            return doEval(context, markedForValueEvaluation);
    }

    private OlapEntity doEvalAndListen(GFContext context, boolean markedForValueEvaluation, OlapInstrExecListener listener) {
        listener.beginPreparedInstrExecute(this);
        try {

            OlapEntity entity = doEval(context, markedForValueEvaluation);

            listener.endPreparedInstrExecute(this, entity);
            return entity;
        } catch (RuntimeException ex) {
            // Runtime failures are reported to the listener and rethrown unchanged, so each begin
            // call is matched by either an end call or an end-on-error call.
            listener.endPreparedInstrExecuteOnError(this, ex);
            throw ex;
        }
    }

    private OlapEntity doEval(GFContext context, boolean markedForValueEvaluation) {
        OlapPreparedInstr prev = context.pushCurrentInstruction(this);
        try {

            // A new tree is built on every evaluation; the build context records whether an exec
            // listener is attached.
            final GFNode tree = buildGFTree(new GFNodeBuildContext(context.hasInstrExecListener()), markedForValueEvaluation);
            final GFTupleEvaluator evaluator = tree.getTupleEvaluator(context);
            return tree.execute(context, evaluator);
        } finally {
            // Restoring the previous instruction in finally keeps the context's current
            // instruction correct even when building or executing throws.
            context.popCurrentInstruction(prev);
        }
    }

    public abstract GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation);

    public boolean isQuickToMemberApplicable(IOlapPrepareContext context) {
        return false;
    }

    public OlapMember toQuickNullableMember(IOlapPrepareContext context) {
        throw new CdDoNotCallMeProgrammingException();
    }

    public boolean isQuickToTupleApplicable(IOlapPrepareContext context) {
        return false;
    }

    public OlapTuple toQuickTuple(IOlapPrepareContext context) {
        throw new CdDoNotCallMeProgrammingException();
    }

    public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
        return false;
    }

    public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
        throw new CdDoNotCallMeProgrammingException();
    }

    public String toStringForDebugger() {
        return "(P) " + instr.toStringForDebugger();
    }
}
