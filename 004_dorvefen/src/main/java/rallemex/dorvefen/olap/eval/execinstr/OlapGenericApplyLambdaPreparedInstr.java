/*
 * Prepared form of a generic function that applies a lambda to a set. A flag or predicate decides
 * whether a fast cross join may be used, and a limit is passed on to the node. buildGFTree treats
 * argument 0 as the set and argument 1 as the lambda, obtained through getLambda, and builds any
 * further arguments. It hands all of them, with the callback factory, to a generic apply-lambda
 * node.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFGenericApplyLambdaNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

import java.util.function.Predicate;

public class OlapGenericApplyLambdaPreparedInstr extends OlapApplyLambdaPreparedInstr<GFGenericApplyLambdaNode> {

  private final Predicate<GFNode> canApplyFastCrossJoin;
  private final int limit;

  public OlapGenericApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr,
                                             OlapInstr[] functionCallArgInstrs,
                                             OlapFunction function,
                                             OlapPreparedInstr[] instrs,
                                             GFApplyLambdaCallbackFactory<GFGenericApplyLambdaNode> callbackFactory,
                                             Predicate<GFNode> canApplyFastCrossJoin, int limit) {
    super(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory);

    this.canApplyFastCrossJoin = canApplyFastCrossJoin;
    this.limit = limit;
  }

  public OlapGenericApplyLambdaPreparedInstr(OlapFunctionCallInstr functionCallInstr,
                                             OlapInstr[] functionCallArgInstrs,
                                             OlapFunction function,
                                             OlapPreparedInstr[] instrs,
                                             GFApplyLambdaCallbackFactory<GFGenericApplyLambdaNode> callbackFactory,
                                             boolean canApplyFastCrossJoin, int limit) {
    // A fixed boolean is wrapped as a predicate that ignores the node it is given, so both
    // constructors fill the same field.
    this(functionCallInstr, functionCallArgInstrs, function, instrs, callbackFactory, gfNode -> canApplyFastCrossJoin, limit);
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    int setArgNb = 0;
    // The set is always argument index 0 and is built not marked for value evaluation.
    GFNode set = instrs[setArgNb].buildGFTree(context, false);
    GFNode lambda = getLambda(context, setArgNb + 1);
    GFNode[] args = new GFNode[instrs.length];
    args[setArgNb] = set;
    // When getLambda returns null, every slot from index 1 on stays null and the trailing
    // arguments are never built.
    if (lambda != null) {
      args[1] = lambda;
      for (int i = 2; i < instrs.length; i++)
        args[i] = instrs[i].buildGFTree(context, false);
    }

    // The predicate sees the last argument node. With three instructions and a lambda, that is the
    // node built from instrs[2]; with more than one instruction and no lambda, it is null.
    boolean applyFastCrossJoin = canApplyFastCrossJoin.test(args.length == 0 ? null : args[args.length - 1]);
    return new GFGenericApplyLambdaNode(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function,
                                        args, callbackFactory, lambda, 0, set,
                                        applyFastCrossJoin, this.limit);
  }
}
