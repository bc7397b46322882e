package rallemex.dorvefen.olap.eval.literal;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * A number, string, boolean or NULL written in the MDX text.
 */
public class OlapLiteralInstr extends OlapInstr {
    private final OlapEntity value;

    public OlapLiteralInstr(OlapInstrLocationRange locationRange, OlapEntity value) {
        super(locationRange);
        this.value = value;
    }

    public OlapEntity getValue() {
        return value;
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The value is fixed when parsed, so preparing takes nothing from the context.
        return new OlapLiteralPreparedInstr(this, value);
    }

    @Override
    public String typeForError() {
        return "LITERAL";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // A literal has no child instruction, so the visitor's answer is ignored.
        v.visit(this);
    }

    @Override
    public String toStringForDebugger() {
        // Shows the literal as written in the MDX text, not the parsed value.
        return getLocationRange().text();
    }
}
