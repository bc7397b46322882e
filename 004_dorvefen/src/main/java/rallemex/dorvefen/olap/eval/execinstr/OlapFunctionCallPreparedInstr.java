/*
 * Prepared form of a function call, holding the call instruction, its argument instructions, the
 * resolved function and one prepared instruction per argument. buildGFTree turns each present
 * argument into a subtree, marked for value evaluation only when the function declares that
 * argument's type as valuable. It then wraps those subtrees and the call in a function-call node.
 * Subclasses can override how a single argument's subtree is built.
 */
package rallemex.dorvefen.olap.eval.execinstr;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFFunctionCallNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.NotNull;

public class OlapFunctionCallPreparedInstr extends OlapPreparedInstr {

  protected final OlapFunctionCallInstr functionCallInstr;
  protected final OlapInstr[] functionCallArgInstrs;
  protected final OlapFunction function;
  protected final OlapPreparedInstr[] args;


  public OlapFunctionCallPreparedInstr(OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, OlapPreparedInstr[] args) {
    super(functionCallInstr);

    this.functionCallInstr = functionCallInstr;
    this.functionCallArgInstrs = functionCallArgInstrs;
    this.function = function;
    this.args = args;
  }

  @Override
  public boolean isScalar(OlapPreparedInstrTypeContext ctxt) {
    // Whether the call is scalar depends only on the function, not on its arguments or the type
    // context.
    return function.isScalar();
  }

  @NotNull
  protected GFNode[] createArgsGFTree(GFNodeBuildContext context) {
    OlapFunctionArgs argsInfo = function.getArgsInfo();
    GFNode[] nArgs = new GFNode[args.length];
    // The node array has exactly one slot per prepared argument, so each position lines up with
    // the function's declared type for that index.
    for (int ii = 0; ii < nArgs.length; ii++) {
      OlapFunctionArgumentType argType = argsInfo.getType(ii);
      OlapPreparedInstr arg = args[ii];
      // a missing argument, as in Foo(a, , c), stays a missing (null) node
      GFNode nArg = arg != null ? createArgGFTree(context, ii, argType, arg) : null;
      nArgs[ii] = nArg;
    }

    return nArgs;
  }

  protected GFNode createArgGFTree(GFNodeBuildContext context, int argNb, OlapFunctionArgumentType argType, OlapPreparedInstr arg) {
    // When no type is declared for this position, the subtree is built not marked for value
    // evaluation.
    return arg.buildGFTree(context, argType != null && argType.isValuable());
  }

  @Override
  public GFNode buildGFTree(GFNodeBuildContext context, boolean markedForValueEvaluation) {
    GFNode[] nArgs = createArgsGFTree(context);
    return new GFFunctionCallNode<>(markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, nArgs);
  }
}
