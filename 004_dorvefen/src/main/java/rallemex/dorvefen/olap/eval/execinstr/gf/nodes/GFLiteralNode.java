/*
 * Leaf node for a constant: it holds one OlapEntity fixed at construction and returns it on every
 * evaluation, ignoring the context and evaluator. Other node kinds read the constant through
 * getValue. Lambda conversion never fails for a literal, so a literal operand never blocks a
 * parent's asFT. Non-empty behavior comes straight from whether the constant is MDX null.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityFactory;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLiteralLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;

import org.jetbrains.annotations.Nullable;

public class GFLiteralNode extends GFNode
{
	private final OlapInstr instr;
	/**
	 * The value returned by evaluate and getValue; the same instance is handed out every time.
	 */
	private final OlapEntity entity;

	public GFLiteralNode( boolean markedForValueEvaluation, OlapInstr instr, OlapEntity entity )
	{
		super( markedForValueEvaluation );

		this.instr = instr;
		this.entity = entity;
	}

	@Nullable
	@Override
	public GFLambda asFT( GFLambdaContext context )
	{
		// Always non-null, so parents that require every child to convert are never stopped by a
		// literal.
		return new GFLiteralLambda( context, this );
	}

	@Override
	public OlapInstrLocationRange getLocationRange()
	{
		return this.instr.getLocationRange();
	}

	@Override
	public String getMdxForDrillthrough()
	{
		return this.instr.getMdxForDrillthrough();
	}

	@Override
	public S_NonEmptyBehavior nonEmptyBehavior( S_NonEmptyBehaviorFactoryContext context ) throws OlapNonEmptyBehaviorException
	{
		// A null literal counts as always empty (zero), any other constant as always non-empty
		// (one).
		if ( this.entity.isMdxNull() )
			return S_NonEmptyBehavior.zero();

		return S_NonEmptyBehavior.one();
	}

	public OlapEntity getValue()
	{
		return this.entity;
	}

	@Override
	public boolean isConstrainedEnabled()
	{
		// Returns false whatever the value is, so literals never take part in constrained
		// evaluation.
		return false;
	}

	@Nullable
	@Override
	public OlapTupleDimensionality getTupleDimensionality()
	{
		// The same fixed dimensionality for every literal, including an MDX null one.
		return OlapTupleDimensionalityFactory.createForNullEntity();
	}

	@Override
	protected OlapEntity evaluate( GFContext context, GFTupleEvaluator evaluator )
	{
		// No child calls and no caching; the result does not depend on the current tuple.
		return entity;
	}

	@Override
	public String toStringForDebugger()
	{
		return this.entity.toStringForDebugger();
	}
}
