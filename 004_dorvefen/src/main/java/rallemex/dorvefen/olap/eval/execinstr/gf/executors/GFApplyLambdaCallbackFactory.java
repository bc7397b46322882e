/*
 * Builds a GFApplyLambdaCallback for a given node type from the function-call instruction, its
 * argument instructions, the function and lameArgCount.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.executors;

import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFApplyLambdaNode;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

@FunctionalInterface
public interface GFApplyLambdaCallbackFactory<NODE extends GFApplyLambdaNode> {

    GFApplyLambdaCallback<NODE> create(OlapFunctionCallInstr instr, OlapInstr[] argInstructions, OlapFunction function, int lameArgCount);
    
}
