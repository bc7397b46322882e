package rallemex.dorvefen.olap.eval.tuple;

import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapTuplePreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

/**
 * "( a, b, ... )": a parenthesized expression when there is one item, otherwise a tuple whose
 * items must all be members.
 */
public class OlapTupleOrParenInstr extends OlapInstr {
    private final OlapInstr[] items;

    public OlapTupleOrParenInstr(OlapInstrLocationRange locationRange, OlapInstr[] items) {
        super(locationRange);
        this.items = items;
        // Parents are set before any prepare or visit walks the tree.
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
        // One item is mere grouping: (a) prepares as a, while (a, b) becomes a tuple.
        if (isParen()) {
            return items[0].prepare(context);
        }
        OlapPreparedInstr[] members = new OlapPreparedInstr[items.length];
        boolean quick = true;
        for (int ii = 0; ii < items.length; ii++) {
            members[ii] = items[ii].prepare(context);
            // Every item is still prepared after one is found not quick.
            quick &= members[ii].isQuickToMemberApplicable(context);
        }
        // items known only when evaluated (CurrentMember, Parent...) make the tuple on each evaluation
        return quick ? new OlapTuplePreparedInstr(this, context, members) : new OlapTupleOrParenPreparedInstr(this, members);
    }

    @Override
    public String typeForError() {
        return isParen() ? "PARENTHESIS" : "TUPLE";
    }

    @Override
    public void accept(OlapInstrVisitor v) {
        // Items are visited only when the visitor asks to go into this node.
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
