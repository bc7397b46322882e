/*
 * Generic node for a binary operator, holding the operator, two child nodes and the instruction
 * that supplies the source location and drill-through MDX. evaluate runs both children, left
 * before right, and hands both results to OlapBinaryOperator.execute, so every operand is
 * evaluated whatever its value; the AND and OR subclasses override evaluate to short-circuit.
 * Non-empty behavior and tuple dimensionality are also derived from the operator, and forEachNode
 * walks this node and then both subtrees.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFBinaryOperatorLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFBinaryOperatorNode extends GFNode
{
	/**
	 * Source instruction, used only for location and drill-through MDX, not for evaluation.
	 */
	protected final OlapInstr instr;
	/**
	 * Decides the result, the non-empty behavior and the dimensionality; subclasses also use it to
	 * report operand errors.
	 */
	protected final OlapBinaryOperator operator;
	protected final GFNode left;
	protected final GFNode right;

	public GFBinaryOperatorNode( boolean markedForValueEvaluation, OlapInstr instr, OlapBinaryOperator operator, GFNode left, GFNode right )
	{
		super( markedForValueEvaluation );

		this.instr = instr;
		this.operator = operator;
		this.left = left;
		this.right = right;
	}

	@Nullable
	@Override
	public GFLambda asFT( GFLambdaContext context )
	{
		// Returns null when either child cannot become a lambda, so one unsupported operand keeps
		// the whole expression on the node path.
		GFLambda leftL = left.asFT( context );
		if ( leftL == null )
			return null;

		GFLambda rightL = right.asFT( context );
		if ( rightL == null )
			return null;

		return new GFBinaryOperatorLambda( context, this, leftL, rightL );
	}

	public OlapBinaryOperator getOperator()
	{
		return operator;
	}

	@Override
	public OlapInstrLocationRange getLocationRange()
	{
		return instr.getLocationRange();
	}

	@Override
	public String getMdxForDrillthrough()
	{
		return instr.getMdxForDrillthrough();
	}

	@Override
	public S_NonEmptyBehavior nonEmptyBehavior( S_NonEmptyBehaviorFactoryContext context ) throws OlapNonEmptyBehaviorException
	{
		// The operator combines the children's behaviors itself; the node only passes both operand
		// nodes along.
		return this.operator.nonEmptyBehavior( context, this.left, this.right );
	}

	@Nullable
	@Override
	public OlapTupleDimensionality getTupleDimensionality()
	{
		// Only operators flagged as always scalar report a dimensionality, the same one a literal
		// reports; otherwise null means the shape is left open.
		return this.operator.isAlwaysScalar() ? OlapTupleDimensionalityFactory.createForNullEntity() : null;
	}

	@Override
	public void forEachNode( Consumer<GFNode> consumer )
	{
		// The inherited visit runs first, then the whole left subtree, then the right one, so
		// consumers see nodes in pre-order, left to right.
		super.forEachNode( consumer );

		this.left.forEachNode( consumer );
		this.right.forEachNode( consumer );
	}

	@Override
	protected OlapEntity evaluate( GFContext context, GFTupleEvaluator evaluator )
	{
		// Both operands are computed before the operator runs, even when one of them alone would
		// fix the result.
		final OlapEntity leftV = this.left.execute( context, evaluator );
		final OlapEntity rightV = this.right.execute( context, evaluator );

		final OlapEntity res = operator.execute( context, evaluator, leftV, rightV );

		return res;
	}

	@Override
	public String toStringForDebugger()
	{
		// Shows the operator's MDX spelling, such as its symbol or keyword, in the debugger tree.
		return this.operator.getName().mdx();
	}
}
