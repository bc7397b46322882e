/*
 * Evaluates a logical AND over two child nodes, returning OlapBooleanEntity.FALSE as soon as the
 * left side is MDX null or not true, so the right child only runs when the left side is true. Each
 * operand passes the same checks in order: null test, isToValueApplicable, conversion with
 * toValue, rejection of string scalars, then OlapScalarOperators.isTrue. Any failed check is
 * reported through the operator's onOperatorSyntaxError instead of raising an error. evaluate
 * handles the left side and hands over to doExecuteRight, passing the left entity along so that
 * right-side errors can report both operands.
 */
package rallemex.dorvefen.olap.eval.execinstr.gf.nodes;

import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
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

public class GFBinaryOperatorAndNode extends GFBinaryOperatorNode
{
	public GFBinaryOperatorAndNode( boolean markedForValueEvaluation, OlapInstr instr, OlapBinaryOperator operator, GFNode left, GFNode right )
	{
		super( markedForValueEvaluation, instr, operator, left, right );
	}

	@Nullable
	@Override
	public GFLambda asFT( GFLambdaContext context )
	{
		// The left child is converted first; if it cannot become a lambda, the right child is
		// never converted and the whole node stays on the node-evaluation path.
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

		// short-circuit: a null or false left side makes the whole AND false
		if ( leftV.isMdxNull() )
			return OlapBooleanEntity.FALSE;

		// Entities that cannot be turned into a scalar are reported with a null right operand,
		// since the right side has not been evaluated yet.
		if ( !leftV.isToValueApplicable( context, evaluator ) )
			return this.operator.onOperatorSyntaxError( context, leftV, null );

		final OlapScalarEntity leftS = leftV.toValue( context, evaluator );
		// Strings are refused as boolean operands even though toValue succeeded, so an expression
		// such as "abc" AND TRUE goes to onOperatorSyntaxError.
		if ( leftS instanceof OlapStringEntity )
			return this.operator.onOperatorSyntaxError( context, leftV, null );

		// isTrue may find no truth operator for this scalar type; that case becomes a syntax error
		// rather than an exception leaving evaluate.
		try
		{
			if ( !OlapScalarOperators.isTrue( leftS ) )
				return OlapBooleanEntity.FALSE;
		}
		catch ( OlapScalarMissingOperatorException ex )
		{
			return this.operator.onOperatorSyntaxError( context, leftV, null );
		}

		// Reached only when the left side is a true scalar, so the right operand alone decides the
		// result: TRUE AND TRUE gives TRUE, TRUE AND NULL gives FALSE.
		final OlapEntity res = doExecuteRight( context, evaluator, leftV );

		return res;
	}

	/**
	 * Evaluates the right operand with the same evaluator as the left one and maps it to one of
	 * the two boolean constants. lValue is only used for error reporting.
	 */
	private OlapEntity doExecuteRight( GFContext context, GFTupleEvaluator cache, OlapEntity lValue )
	{
		final OlapEntity rightV = this.right.execute( context, cache );

		// A null right side yields FALSE, not null, so the AND result is never MDX null.
		if ( rightV.isMdxNull() )
			return OlapBooleanEntity.FALSE;

		if ( !rightV.isToValueApplicable( context, cache ) )
			return this.operator.onOperatorSyntaxError( context, lValue, rightV );

		final OlapScalarEntity rightS = rightV.toValue( context, cache );
		if ( rightS instanceof OlapStringEntity )
			return this.operator.onOperatorSyntaxError( context, lValue, rightV );

		if ( OlapScalarOperators.isTrue( rightS ) )
			return OlapBooleanEntity.TRUE;

		return OlapBooleanEntity.FALSE;
	}
}
