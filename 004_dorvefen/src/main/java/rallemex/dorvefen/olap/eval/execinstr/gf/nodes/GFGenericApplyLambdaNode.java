/*
 * Apply-lambda node that adds a fast cross-join flag to GFApplyLambdaNode. It has two
 * constructors: one with a single optional lambda node and a caller-given limit, and one with two
 * optional lambda nodes whose limit is always -1. setArgNb and set name the set argument, and
 * callbackFactory is passed unchanged to the parent.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.eval.execinstr.gf.executors.GFApplyLambdaCallbackFactory;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

import org.jetbrains.annotations.Nullable;

public class GFGenericApplyLambdaNode extends GFApplyLambdaNode
{
	/**
	 * Fixed at construction by both constructors.
	 */
	private final boolean canApplyFastCrossJoin;

	public GFGenericApplyLambdaNode( boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, @Nullable GFNode lambda, int setArgNb, GFNode set, boolean canApplyFastCrossJoin, int limit )
	{
		super( markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda, setArgNb, set, limit );

		this.canApplyFastCrossJoin = canApplyFastCrossJoin;
	}

	public GFGenericApplyLambdaNode( boolean markedForValueEvaluation, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args, GFApplyLambdaCallbackFactory callbackFactory, @Nullable GFNode lambda1, @Nullable GFNode lambda2, int setArgNb, GFNode set, boolean canApplyFastCrossJoin )
	{
		// The two-lambda form has no limit parameter and always passes -1 to the parent.
		super( markedForValueEvaluation, functionCallInstr, functionCallArgInstrs, function, args, callbackFactory, lambda1, lambda2, setArgNb, set, -1 );

		this.canApplyFastCrossJoin = canApplyFastCrossJoin;
	}
}
