/*
 * Node for IIF: it evaluates the condition through the inherited evalCondition and then executes
 * only the chosen branch, so the other branch never runs for that evaluation. Lambda conversion,
 * non-empty behavior, tuple dimensionality and node traversal are each built from the three
 * children, while the source instruction supplies the location and drill-through MDX. If any child
 * cannot be turned into a lambda, the node stays on the node-evaluation path.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorOperator;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFIifLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;

public class GFIifNode extends GFConditionalNode
{
	private final OlapInstr instr;

	/**
	 * Turned into a boolean by evalCondition before any branch is touched.
	 */
	private final GFNode condition;
	private final GFNode then;
	private final GFNode otherwise;

	public GFIifNode( boolean markedForValueEvaluation, OlapInstr instr, GFNode condition, GFNode then, GFNode otherwise )
	{
		super( markedForValueEvaluation );

		this.instr = instr;
		this.condition = condition;
		this.then = then;
		this.otherwise = otherwise;
	}

	@Nullable
	@Override
	public GFLambda asFT( GFLambdaContext context )
	{
		// Children are converted in the order condition, then, otherwise, and a failure stops
		// before the later ones are tried.
		GFLambda conditionL = condition.asFT( context );
		if ( conditionL == null )
			return null;

		GFLambda thenL = then.asFT( context );
		if ( thenL == null )
			return null;

		GFLambda otherwiseL = otherwise.asFT( context );
		if ( otherwiseL == null )
			return null;

		return new GFIifLambda( context, this, conditionL, thenL, otherwiseL );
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
		// Delegates to the IIF rule in S_NonEmptyBehaviorOperator, which receives all three
		// children, not only the branches.
		return S_NonEmptyBehaviorOperator.iif( context, this.condition, this.then, this.otherwise );
	}

	@Nullable
	@Override
	public OlapTupleDimensionality getTupleDimensionality()
	{
		// The condition plays no part here; only the two branch shapes count.
		OlapTupleDimensionality thenD = this.then.getTupleDimensionality();
		OlapTupleDimensionality otherwiseD = this.otherwise.getTupleDimensionality();

		// only known when both branches agree
		if ( thenD != null && otherwiseD != null )
		{
			if ( thenD.equals( otherwiseD ) )
				return thenD;

			// For example, one branch reporting the literal dimensionality while the other reports
			// a different one makes the IIF result null, meaning unknown.
			return null;
		}

		// A single unknown branch also makes the whole IIF unknown, even when the other branch is
		// known.
		return null;
	}

	@Override
	public void forEachNode( Consumer<GFNode> consumer )
	{
		// Pre-order traversal: this node first, then the condition, then branch, then otherwise
		// subtrees.
		super.forEachNode( consumer );

		this.condition.forEachNode( consumer );
		this.then.forEachNode( consumer );
		this.otherwise.forEachNode( consumer );
	}

	@Override
	protected OlapEntity evaluate( GFContext context, GFTupleEvaluator evaluator )
	{
		// Only the branch selected here is executed; for example, when the condition is false, the
		// then child's execute is never called.
		boolean value = evalCondition( context, evaluator, this.condition );
		if ( value )
		{
			OlapEntity res = this.then.execute( context, evaluator );

			return res;
		}
		else
		{
			OlapEntity res = this.otherwise.execute( context, evaluator );

			return res;
		}
	}

	@Override
	public String toStringForDebugger()
	{
		return "IIF";
	}
}
