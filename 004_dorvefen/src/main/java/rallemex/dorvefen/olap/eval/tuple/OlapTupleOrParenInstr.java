package rallemex.dorvefen.olap.eval.tuple;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapTuplePreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.Locale;

/**
 * "( a, b, ... )": a parenthesized expression when there is one item, otherwise a tuple whose
 * items must all be members.
 */
public class OlapTupleOrParenInstr extends OlapInstr {
    private final OlapInstr[] items;

    public OlapTupleOrParenInstr(OlapInstrLocationRange locationRange, OlapInstr[] items) {
        super(locationRange);
        this.items = items;
        for (OlapInstr item : items) {
            item.setParent(this);
        }
    }

    public OlapInstr[] getItems() {
        return items;
    }

    public boolean isParen() {
        return items.length == 1;
    }

    @Override
    protected OlapPreparedInstr doPrepare(IOlapPrepareContext context) {
        if (isParen()) {
            return items[0].prepare(context);
        }
        OlapPreparedInstr[] members = new OlapPreparedInstr[items.length];
        for (int ii = 0; ii < items.length; ii++) {
            members[ii] = items[ii].prepare(context);
            if (!members[ii].isQuickToMemberApplicable(context)) {
                throw new OlapEvaluationException(items[ii].createErrorContext(Locale.ENGLISH, OlapNameContext.DEFAULT_VALUES, false),
                        OlapErrorCode.TYPE_MISMATCH, "member", items[ii].getLocationRange().text());
            }
        }
        return new OlapTuplePreparedInstr(this, context, members);
    }

    @Override
    public String typeForError() {
        return isParen() ? "PARENTHESIS" : "TUPLE";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        if (v.visit(this)) {
            for (OlapInstr item : items) {
                item.accept(v);
            }
        }
    }

    @Override
    public String toStringForDebugger() {
        return "( ... )";
    }
}
