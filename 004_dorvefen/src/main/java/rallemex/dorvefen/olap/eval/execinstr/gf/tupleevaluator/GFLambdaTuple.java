package rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFTupleNode;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;

/**
 * A tuple of a lambda in its fast form, registered to get its value filled in for each tuple of
 * the set.
 */
public class GFLambdaTuple {
    private final GFLambdaTupleLogic logic;
    /**
     * Null until known from the first evaluated tuple of the set: a tuple scoping every hierarchy
     * of the set tuples does not depend on them.
     */
    @Nullable
    private Boolean constant;

    public GFLambdaTuple(GFTupleNode node) {
        this.logic = new GFLambdaTupleLogic(node.getTuple());
    }

    public GFLambdaTupleLogic logic() {
        return logic;
    }

    /**
     * The answer is kept from the first call, so every later tuple must have the hierarchies of
     * the first one; the loop stops at the first hierarchy not scoped.
     */
    boolean isConstant(OlapTuple iTuple) {
        if (constant == null) {
            boolean scoping = true;
            for (int ii = 0; ii < iTuple.getMemberCount() && scoping; ii++)
                scoping = logic.tuple().isScoping(iTuple.getMember(ii).getHierarchy());
            constant = scoping;
        }
        return constant;
    }
}
