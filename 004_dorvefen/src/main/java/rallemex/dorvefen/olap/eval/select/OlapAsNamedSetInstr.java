package rallemex.dorvefen.olap.eval.select;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;

import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.execinstr.OlapAsNamedSetPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;

/**
 * "set AS name": names a set within the expression holding it.
 */
public class OlapAsNamedSetInstr extends OlapInstr {
    private final String name;
    private final OlapInstr formula;

    public OlapAsNamedSetInstr(OlapInstrLocationRange locationRange, String name, OlapInstr formula) {
        super(locationRange);
        this.name = name;
        this.formula = formula;
        formula.setParent(this);
    }

    public String getName() {
        return name;
    }

    public OlapInstr getFormula() {
        return formula;
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        // The formula is prepared first, so the prepared set holds its prepared content before the
        // name is declared.
        final OlapAsNamedSetPreparedInstr prepared = new OlapAsNamedSetPreparedInstr(this, name, formula.prepare(context));
        // Only a GF context records the name; under any other prepare context the set is prepared
        // but its name is not declared.
        if (context instanceof GFContext gContext)
            gContext.declareAsNamedSet(prepared);
        return prepared;
    }

    @Override
    public String typeForError() {
        return "AS NAMED SET";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this))
            formula.accept(v);
    }

    @Override
    public String toStringForDebugger() {
        return "AS " + name;
    }
}
