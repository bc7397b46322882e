/*
 * Holds an instruction execution listener together with a per-iteration count of listened tuples.
 * setup returns one only when the context has a listener and listening is on; otherwise it returns
 * null, which executors read as "do not listen".
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;

import org.jetbrains.annotations.Nullable;

public class GFApplyLambdaListener {

    final OlapInstrExecListener listener;
    int countForInstrListening;

    public GFApplyLambdaListener(OlapInstrExecListener listener) {
        this.listener = listener;
    }

    @Nullable
    public static GFApplyLambdaListener setup(GFContext context) {
        OlapInstrExecListener listener = context.getInstrExecListener();
        if (listener != null && context.isInstrExecListening()) {
            return new GFApplyLambdaListener(listener);
        }
        return null;
    }

}
