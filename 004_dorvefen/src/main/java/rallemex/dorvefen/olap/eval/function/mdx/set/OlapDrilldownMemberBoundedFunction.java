package rallemex.dorvefen.olap.eval.function.mdx.set;

import rallemex.dorvefen.collection.OlapCountBoundedSortedVTuples;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFDrilldownMemberBoundedFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.Comparator;

/**
 * Name(set1, set2, count [, numeric expression [, RECURSIVE]]): drilled tuples are followed by at
 * most count of their children, the ones with the highest/lowest values of the expression.
 */
public abstract class OlapDrilldownMemberBoundedFunction extends OlapAbstractDrilldownMemberFunction {
    /**
     * Set1, set2, count, an optional numeric expression evaluated for each child as a lambda at
     * position 3, and RECURSIVE at position 4; count and expression are values.
     */
    public static final OlapFunctionArgs ARGS = new OlapFunctionArgs(3, 5) {
        @Override
        public boolean isLambda(int pos) {
            return pos == 3;
        }

        @Override
        public boolean isOption(int pos) {
            return pos == 4;
        }

        @Override
        public OlapFunctionArgumentType getType(int pos) {
            return pos == 2 || pos == 3 ? OlapFunctionArgumentType.VALUE : super.getType(pos);
        }
    };

    /**
     * Subclasses only give their name and the sorted structure.
     */
    protected OlapDrilldownMemberBoundedFunction(String name) {
        super(name, ARGS);
    }

    /**
     * count is the number of children kept for each drilled tuple.
     */
    public abstract OlapCountBoundedSortedVTuples createSortedTuples(Comparator<String> stringComparator, int count);

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        // The prepared call builds a GFDrilldownMemberBoundedFunctionCallNode over the argument
        // subtrees, so that node evaluates the bounded drilldown.
        return new OlapFunctionCallPreparedInstr(callInstr, args, this, pArgs) {
            @Override
            public GFNode buildGFTree(GFNodeBuildContext buildContext, boolean markedForValueEvaluation) {
                return new GFDrilldownMemberBoundedFunctionCallNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, createArgsGFTree(buildContext));
            }
        };
    }

}
