/*
 * Prepares an instruction whose result is a tuple fixed at preparation time. The tuple is either
 * given directly for an identifier or assembled from the member instructions of a
 * tuple-or-parenthesis expression. Because the tuple is known up front, the tuple and list-set
 * quick conversions are always offered, and the member conversion only for single-member tuples.
 * At evaluation, the GF tree is just a GFTupleNode wrapping that tuple.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.common.exception.programming.CdShouldNotBeHereProgrammingException;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.set.OlapListTupleSet;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.entity.tuple.OlapInvalidTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.OlapTupleFactory;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTupleNode;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.tuple.OlapTupleOrParenInstr;

import org.jetbrains.annotations.Nullable;

public class OlapTuplePreparedInstr extends OlapPreparedInstr<OlapInstr> {

    /**
     * Set once in a constructor; it may be OlapInvalidTuple.INSTANCE when a member could not be
     * resolved.
     */
    private final OlapTuple tuple;

    public OlapTuplePreparedInstr(OlapIdentifierInstr instr, OlapTuple tuple) {
        super(instr);

        this.tuple = tuple;
    }

    public OlapTuplePreparedInstr(OlapTupleOrParenInstr instr, IOlapPrepareContext context, OlapPreparedInstr[] memberInstrs) {
        super(instr);

        OlapMember[] members = new OlapMember[memberInstrs.length];
        for (int ii = 0; ii < members.length; ii++) {
            // The first null member stops the loop: later members are not converted and the tuple
            // becomes the invalid-tuple singleton; for example, with members {a, null, c}, c is
            // never converted.
            members[ii] = memberInstrs[ii].toQuickNullableMember(context);
            if (members[ii] == null) {
                this.tuple = OlapInvalidTuple.INSTANCE;
                return;
            }
        }

        OlapTupleDimensionalityCache cache = context.getTupleDimensionalityCache();
        // Reached only when every member resolved; with zero member instructions, the factory
        // receives an empty array.
        this.tuple = OlapTupleFactory.instance(context, cache, members);
    }

    public OlapTuple getTuple() {
        return tuple;
    }

    @Override
    public boolean isTuple() {
        return true;
    }

    @Override
    public OlapMember toQuickNullableMember(IOlapPrepareContext context) {
        // Guarded by isQuickToMemberApplicable; a tuple with no members or with two or more
        // members reaches the exception.
        if (tuple.getMemberCount() != 1)
            throw new CdShouldNotBeHereProgrammingException();
        return tuple.getMember(0);
    }

    @Override
    public boolean isQuickToMemberApplicable(IOlapPrepareContext context) {
        return tuple.getMemberCount() == 1;
    }

    @Override
    public boolean isQuickToTupleApplicable(IOlapPrepareContext context) {
        return true;
    }

    @Override
    public OlapTuple toQuickTuple(IOlapPrepareContext context) {
        return tuple;
    }

    @Override
    public boolean isQuickToListSetApplicable(IOlapPrepareContext context) {
        return true;
    }

    @Override
    public OlapListTupleSet toQuickListSet(IOlapPrepareContext context) {
        OlapTupleSet asSet = tuple.toSet(context);
        // The quick list-set conversion depends on the tuple's set form being a list set; any
        // other set type is reported as an internal error.
        if (asSet instanceof OlapListTupleSet)
            return (OlapListTupleSet) asSet;
        else
            throw new RuntimeException("internal error: inconsistent tuple-quick-set conversion");
    }

    @Override
    @Nullable
    public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
        return new GFTupleNode(markedForValueEvaluation, instr, tuple);
    }
}
