/*
 * Evaluates a logical OR over two child nodes, returning OlapBooleanEntity.TRUE as soon as the
 * left side is true, so the right child runs only when the left side is MDX null or not true. When
 * the right side is reached, it alone fixes the result through doExecuteRight, which maps a null
 * or non-true value to FALSE. Operand problems, such as a value that cannot become a scalar or has
 * no truth operator, are reported through the operator's onOperatorSyntaxError, carrying the left
 * entity for context.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFBinaryOperatorLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambda;
import rallemex.dorvefen.olap.eval.execinstr.gf.executors.set.GFLambdaContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;

import org.jetbrains.annotations.Nullable;

public class GFBinaryOperatorOrNode extends GFBinaryOperatorNode
{
	public GFBinaryOperatorOrNode( boolean markedForValueEvaluation, OlapInstr instr, OlapBinaryOperator operator, GFNode left, GFNode right )
	{
		super( markedForValueEvaluation, instr, operator, left, right );
	}

	@Nullable
	@Override
	public GFLambda asFT( GFLambdaContext context )
	{
		// Same conversion rule as the base class: both children must yield a lambda, and the left
		// one is tried first.
		GFLambda leftL = left.asFT( context );
		if ( leftL == null )
			return null;

		GFLambda rightL = right.asFT( context );
		if ( rightL == null )
			return null;

		return new GFBinaryOperatorLambda( context, this, leftL, rightL );
	}

	@Override
	protected OlapEntity evaluate( GFContext context, GFTupleEvaluator evaluator )
	{
		final OlapEntity leftV = this.left.execute( context, evaluator );
		// A null left side does not decide OR, so the right side takes over: NULL OR TRUE gives
		// TRUE and NULL OR NULL gives FALSE.
		if ( leftV.isMdxNull() )
			return doExecuteRight( context, evaluator, leftV );

		// The right operand is null in this error report because it has not been evaluated.
		if ( !leftV.isToValueApplicable( context, evaluator ) )
			return this.operator.onOperatorSyntaxError( context, leftV, null );

		// short-circuit: a true left side makes the whole OR true
		final OlapScalarEntity leftS = leftV.toValue( context, evaluator );
		// Unlike the AND node, strings are not rejected up front; isTrue either accepts them or
		// raises the missing-operator exception caught below.
		try
		{
			if ( OlapScalarOperators.isTrue( leftS ) )
				return OlapBooleanEntity.TRUE;
		}
		catch ( OlapScalarMissingOperatorException ex )
		{
			return this.operator.onOperatorSyntaxError( context, leftV, null );
		}

		// Here the left side was a non-true scalar, so FALSE OR TRUE gives TRUE and FALSE OR NULL
		// gives FALSE.
		final OlapEntity res = doExecuteRight( context, evaluator, leftV );

		return res;
	}

	/**
	 * lValue is the left entity, which may be an MDX null entity, and is passed only for error
	 * reporting.
	 */
	private OlapEntity doExecuteRight( GFContext context, GFTupleEvaluator cache, OlapEntity lValue )
	{
		final OlapEntity rightV = this.right.execute( context, cache );

		if ( rightV.isMdxNull() )
			return OlapBooleanEntity.FALSE;

		if ( !rightV.isToValueApplicable( context, cache ) )
			return this.operator.onOperatorSyntaxError( context, lValue, rightV );

		final OlapScalarEntity rightS = rightV.toValue( context, cache );

		if ( OlapScalarOperators.isTrue( rightS ) )
			return OlapBooleanEntity.TRUE;

		return OlapBooleanEntity.FALSE;
	}
}
