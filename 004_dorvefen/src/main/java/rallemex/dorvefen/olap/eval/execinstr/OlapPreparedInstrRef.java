package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.common.exception.programming.CdProgrammingException;
import org.jetbrains.annotations.Nullable;

/**
 * The prepared body of a declared function, set once prepared: the calls prepared while the body
 * itself is being prepared (recursion) see it through this reference.
 */
public class OlapPreparedInstrRef {
    @Nullable
    private volatile OlapPreparedInstr instr;

    public void set(OlapPreparedInstr instr) {
        this.instr = instr;
    }

    public OlapPreparedInstr get() {
        final OlapPreparedInstr res = instr;
        // Any evaluation reaching a call before set() ends here.
        if (res == null)
            throw new CdProgrammingException("internal error: declared function body not prepared yet");
        return res;
    }
}
