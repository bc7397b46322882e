/*
 * Runs a Java native function as one node of the evaluation tree. evaluate first checks that
 * native functions are enabled in the context and that the function was not declared inside a
 * query, then asks the instruction to resolve the compiled Java method. doEvaluate then reads the
 * declared arguments from the context, converts them to Java values, invokes the method and
 * converts its return value back to an entity. Reflection and runtime failures are logged with the
 * function name, plus the source offset when one is known, and rethrown as an
 * OlapEvaluationException with a matching error code.
 */
package rallemex.dorvefen.plugin.method;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionality;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.method.OlapJavaMethod;
import rallemex.dorvefen.olap.eval.method.OlapJavaMethodHelper;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GFJNativeFunctionNode extends GFNode
{
	/**
	 * Holds the function declaration and caches the resolved method; every node built from the
	 * same prepared instruction shares this instance.
	 */
	private final OlapJModuleNativeFunctionInstr instr;

	// CONSTRUCTORS

	public GFJNativeFunctionNode(boolean markedForValueEvaluation, OlapJModuleNativeFunctionInstr instr)
	{
		super(markedForValueEvaluation);
		this.instr = instr;
	}

	// PUBLIC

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
	@Nullable
	public OlapTupleDimensionality getTupleDimensionality()
	{
		// Returns null, so this node gives no dimensionality hint for its result.
		return null;
	}

	// PROTECTED

	@SuppressWarnings("rawtypes")
	@Override
	protected OlapEntity evaluate(GFContext context, GFTupleEvaluator evaluator)
	{
		// This check runs before any class loading, so when natives are off the native-functions
		// class loader is never consulted.
		if (!context.isJavaMdxNativesActivated())
		{
			throw new OlapEvaluationException(
					context,
					OlapErrorCode.NATIVE_METHOD_EXEC_ERROR,
					new Serializable[]{
							"functions",
							"",
							"JAVA native functions are not active"
					}
			);
		}

		// Functions declared inline in a query (WITH NATIVE ...) are rejected at evaluation time,
		// before any class is looked up.
		if (instr.isWithFunction())
		{
			throw new OlapEvaluationException(
					context,
					OlapErrorCode.NATIVE_METHOD_EXEC_ERROR,
					new Serializable[]{
							"functions",
							"",
							"JAVA native functions cannot be defined in a SELECT statement (i.e., WITH NATIVE ...)"
					}
			);
		}

		// Declared outside the try so that every catch block can pass it to getErrorMessage. It
		// stays null when resolution itself fails, which leaves the offset out of the logged
		// message.
		OlapJavaMethod method = null;
		try
		{
			method = instr.resolveJavaNativeMethod(context);

			return doEvaluate(context, evaluator, method);
		}
		catch (ClassNotFoundException ex)
		{
			// The class dorveFen.nativeFunctions.<name> could not be loaded by the context's
			// native-functions class loader.
			OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);

			throw new OlapEvaluationException(
					context,
					OlapErrorCode.JAVA_CLASS_UNKNOWN,
					new Serializable[]{
							"dorveFen.nativeFunctions." + instr.getFunctionName()
					}
			);
		}
		catch (InvocationTargetException ex)
		{
			// The Java function itself threw, so the wrapped target exception is reported rather
			// than the reflection wrapper.
			OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);

			throw new OlapEvaluationException(
					context,
					OlapErrorCode.METHOD_EXEC_ERROR,
					new Serializable[]{
							getModulePrefix(),
							getMethodName(),
							String.valueOf(ex.getTargetException())
					}
			);
		}
		catch (IllegalAccessException ex)
		{
			OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);

			throw new OlapEvaluationException(
					context,
					OlapErrorCode.METHOD_EXEC_ERROR,
					new Serializable[]{
							getModulePrefix(),
							getMethodName(),
							String.valueOf(ex)
					}
			);
		}
		catch (InstantiationException ex)
		{
			OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);

			throw new OlapEvaluationException(
					context,
					OlapErrorCode.METHOD_FIELD_UNKNOWN,
					new Serializable[]{
							getModulePrefix(),
							getMethodName(),
							String.valueOf(ex)
					}
			);
		}
		catch (NoSuchMethodException ex)
		{
			OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);

			throw new OlapEvaluationException(
					context,
					OlapErrorCode.METHOD_UNKNOWN,
					new Serializable[]{
							getModulePrefix(),
							getMethodName(),
							String.valueOf(ex)
					}
			);
		}
		catch (RuntimeException ex)
		{
			// Evaluation exceptions thrown during resolution or doEvaluate already carry an error
			// code, so they pass through unchanged instead of being rewrapped as
			// METHOD_EXEC_ERROR.
			if (ex instanceof OlapEvaluationException)
			{
				throw ex;
			}

			OlapLoggers.MDX_EVALUATION.error(getErrorMessage(method), ex);

			throw new OlapEvaluationException(
					context,
					OlapErrorCode.METHOD_EXEC_ERROR,
					new Serializable[]{
							getModulePrefix(),
							getMethodName(),
							String.valueOf(ex)
					}
			);
		}
	}

	// PRIVATE

	@NotNull
	private String getErrorMessage(@Nullable OlapJavaMethod method)
	{
		// An offset of -1 means no source line was found. For example, function Foo at offset 12
		// gives "JAVA Method Error ( Foo [code-offset:12] )", while without an offset it gives
		// "JAVA Method Error ( Foo )".
		if (method == null || method.getOffset() == -1)
		{
			return getModuleName() + " Method Error ( " + getMethodName() + " )";
		}

		return getModuleName() + " Method Error ( " + getMethodName() + " [code-offset:" + method.getOffset() + "] )";
	}

	private String getModuleName()
	{
		return "JAVA";
	}

	private String getModulePrefix()
	{
		return "JAVA!";
	}

	private String getMethodName()
	{
		return instr.getFunctionName();
	}

	@SuppressWarnings("rawtypes")
	private OlapEntity doEvaluate(
			GFContext context,
			GFTupleEvaluator evaluator,
			OlapJavaMethod method
	) throws IllegalAccessException, InstantiationException, InvocationTargetException
	{
		Object javaResult;
		// The argument count comes from the MDX declaration, not from the Java method's signature.
		int argCount = instr.getFunctionArgCount();
		if (argCount == 0)
		{
			// A null receiver is passed, as for a static method call.
			javaResult = method.invoke(null, new Object[0]);
		}
		else
		{
			OlapEntity[] mdxParams = new OlapEntity[argCount];
			for (int i = 0; i < argCount; i++)
			{
				// Arguments are read by position from the function arguments already bound in the
				// context, so index i feeds the i-th Java parameter.
				mdxParams[i] = context.lookupDeclaredFunctionArgument(i);
			}

			// Converts each scalar entity to the Java value the method expects; the location range
			// ties any conversion error to this call.
			Object[] javaParams = OlapJavaMethodHelper.convertScalarEntityParamsToJavaNativeValues(
					getLocationRange(),
					method,
					mdxParams
			);

			javaResult = method.invoke(null, javaParams);
		}

		// Maps the Java return value back to an entity, using the current context and tuple
		// evaluator.
		OlapEntity mdxResult = OlapJavaMethodHelper.convertJavaResultToEntity(
				context,
				evaluator,
				javaResult
		);
		return mdxResult;
	}
}
