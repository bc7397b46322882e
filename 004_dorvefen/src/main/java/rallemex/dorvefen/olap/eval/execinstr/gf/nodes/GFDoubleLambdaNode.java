/*
 * Function-call node for a matrix-style function. When the function executor is built, it creates
 * a fresh calculator from the function and wraps it, together with the call arguments and a fast
 * cross-join flag, in a GFDoubleLambdaCallExecutor. The node always reports the dimensionality
 * from createForNullEntity, the same one literal nodes use.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFDoubleLambdaCallExecutor;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFFunctionCallExecutor;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapBaseGenericMatrixFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFDoubleLambdaNode extends GFFunctionCallNode<OlapBaseGenericMatrixFunction>
{
	/**
	 * Set only by the constructor and passed unchanged to every executor this node creates.
	 */
	private boolean canApplyFastCrossJoin;

	public GFDoubleLambdaNode( boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapBaseGenericMatrixFunction function, GFNode[] gfNodes, boolean canApplyFastCrossJoin )
	{
		super( markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, gfNodes );

		this.canApplyFastCrossJoin = canApplyFastCrossJoin;
	}

	@Nullable
	@Override
	public OlapTupleDimensionality getTupleDimensionality()
	{
		// Fixed whatever the arguments are, unlike the binary operator node, which depends on its
		// operator.
		return OlapTupleDimensionalityFactory.createForNullEntity();
	}

	@Override
	protected GFFunctionCallExecutor createFunctionExecutor( GFFunctionArgs funArgs )
	{
		// Each executor gets its own calculator from createCalculator, so calculators are not
		// shared between executors of this node.
		OlapBaseGenericMatrixFunction.OlapSetCalculatorExpression calc = function.createCalculator();

		return new GFDoubleLambdaCallExecutor( funArgs, this, calc, this.canApplyFastCrossJoin );
	}
}
