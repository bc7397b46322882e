/*
 * Compiled form of a Java native function declared in MDX, holding the parsed declaration and its
 * source text. Preparing it yields a prepared instruction whose tree node calls
 * resolveJavaNativeMethod when it is evaluated. Resolution loads class
 * dorveFen.nativeFunctions.<name> through the context's native-functions class loader and picks a
 * public method with the same name. It caches that method together with the loader and drops the
 * cache whenever the context supplies a different loader. When the loader can return the class
 * bytes, the method's first source line is read from the bytecode with Javassist and stored as its
 * offset for error messages.
 */
package rallemex.dorvefen.plugin.method;

import rallemex.common.javacompiler.DynamicClassLoader;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.function.OlapExecutedWithPreparedInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.method.OlapJavaMethod;
import rallemex.dorvefen.olap.eval.method.OlapJavaRegularMethod;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javassist.bytecode.BadBytecode;
import javassist.bytecode.ClassFile;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.SignatureAttribute;

import org.jetbrains.annotations.Nullable;

public class OlapJModuleNativeFunctionInstr extends OlapExecutedWithPreparedInstr<OlapEvaluationContext>
{
	private final MdxFunctionNativeBodyExpression function;
	private final String sourceCode;

	/**
	 * The cached method, valid only for the loader in resolvedMethodCL; it is volatile so the
	 * unsynchronized check in resolveJavaNativeMethod can read it outside the lock.
	 */
	private volatile OlapJavaMethod resolvedMethod;
	/**
	 * The loader that produced resolvedMethod; it is written only inside the synchronized
	 * doResolveJavaNativeMethod.
	 */
	private ClassLoader resolvedMethodCL;

	// CONSTRUCTORS

	public OlapJModuleNativeFunctionInstr(
			OlapInstrLocationRange range,
			MdxFunctionNativeBodyExpression function,
			String sourceCode
	)
	{
		super(range);

		this.function = function;
		this.sourceCode = sourceCode;
	}

	// PUBLIC

	public MdxFunctionNativeBodyExpression getFunction()
	{
		return function;
	}

	public boolean isWithFunction()
	{
		return this.function.isWithFunction();
	}

	public String getFunctionName()
	{
		return this.function.getFunctionName();
	}

	public int getFunctionArgCount()
	{
		return this.function.getFunctionArgCount();
	}

	public String getFunctionArgName(int index)
	{
		return this.function.getFunctionArgName(index);
	}

	@Nullable
	public String getFunctionArgType(int index)
	{
		return this.function.getFunctionArgType(index);
	}

	public String getFunctionSourceCode()
	{
		return sourceCode;
	}

	// OVERRIDES

	@Override
	public boolean isNativeJava()
	{
		return true;
	}

	@Nullable
	@Override
	public MdxFunctionNativeBodyExpression getNativeFunctionSourceCode()
	{
		return function;
	}

	@Override
	public String typeForError()
	{
		return "JAVA NATIVE FUNCTION";
	}

	@Override
	public void accept(OlapInstrVisitor v)
	{
		// There are no child instructions, so the visitor only sees this node.
		if (v.visit(this)) { }
	}

	// PROTECTED

	@Override
	protected OlapPreparedInstr doPrepare(IOlapPrepareContext context)
	{
		return new OlapJModuleNativeFunctionPreparedInstr(this);
	}

	public OlapJavaMethod resolveJavaNativeMethod(GFContext context) throws ClassNotFoundException, NoSuchMethodException
	{
		ClassLoader cl = context.getNativeFunctionsClassLoader();
		// Fast path: the cached method is reused only if the same loader instance resolved it, so
		// a replaced loader forces a fresh lookup.
		if (resolvedMethod != null && resolvedMethodCL == cl)
		{
			return resolvedMethod;
		}

		return doResolveJavaNativeMethod(context);
	}

	private synchronized OlapJavaMethod doResolveJavaNativeMethod(GFContext context)
			throws ClassNotFoundException, NoSuchMethodException
	{
		ClassLoader cl = context.getNativeFunctionsClassLoader();
		// A different loader clears the cache. Checking again under the lock means callers that
		// arrive together with the same loader reuse the first caller's result.
		if (resolvedMethodCL != cl)
		{
			resolvedMethodCL = cl;
			resolvedMethod = null;
		}

		if (resolvedMethod != null)
		{
			return resolvedMethod;
		}

		String methodName = getFunctionName();
		// The class and the method share the function name, e.g. function Foo resolves to
		// dorveFen.nativeFunctions.Foo.Foo.
		String className = "dorveFen.nativeFunctions." + methodName;
		// Passing true initializes the class, so its static initializers run on first resolution.
		Class<?> clazz = Class.forName(className, true, resolvedMethodCL);
		this.resolvedMethod = lookupMethod(clazz, methodName);

		// The context's loader is used here, and at this point it equals resolvedMethodCL.
		int offset = safeExtractOffset(cl, clazz, this.resolvedMethod);
		this.resolvedMethod.setOffset(offset);

		return resolvedMethod;
	}

	// PRIVATE

	@Nullable
	private static OlapJavaMethod lookupMethod(Class<?> clazz, String methodName) throws NoSuchMethodException
	{
		// getMethods lists only public methods, inherited ones included. The first method whose
		// name matches is taken, so with overloads the choice follows whatever order reflection
		// returns.
		Method[] methods = clazz.getMethods();
		for (Method method : methods)
		{
			if (method.getName().equals(methodName))
			{
				return new OlapJavaRegularMethod(method);
			}
		}

		throw new NoSuchMethodException(methodName);
	}

	private static int safeExtractOffset(ClassLoader cl,
										 Class<?> clazz,
										 OlapJavaMethod method
	)
	{
		// Only a DynamicClassLoader can hand back class bytes; any other loader, or missing bytes,
		// gives -1.
		if (cl instanceof DynamicClassLoader)
		{
			byte[] bc = ((DynamicClassLoader) cl).getByteCode(clazz);
			if (bc != null)
			{
				return safeExtractOffset(bc, method);
			}
		}

		return -1;
	}

	private static int safeExtractOffset(byte[] byteCode, OlapJavaMethod method)
	{
		try
		{
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(byteCode));
			ClassFile jClazz = new ClassFile(in);
			MethodInfo jMethod = getMethodInfo(jClazz, method);
			if (jMethod == null)
			{
				return -1;
			}

			// Gives the source line mapped to bytecode position 0, the line of the method's first
			// instruction; Javassist returns -1 when the method has no line-number table.
			return jMethod.getLineNumber(0);
		}
		catch (Exception ex)
		{
			// A parsing failure only costs detail in the error message, so it is logged as a
			// warning and reported as -1.
			OlapLoggers.MDX_EVALUATION.warn(
					"[java] could not extract offset for method [" + method.getName() + "]",
					ex
			);

			return -1;
		}
	}

	@Nullable
	private static MethodInfo getMethodInfo(ClassFile clazz, OlapJavaMethod method) throws BadBytecode
	{
		List<MethodInfo> methodInfos = clazz.getMethods();
		if (methodInfos == null || methodInfos.isEmpty())
		{
			return null;
		}

		List<MethodInfo> candidates = new ArrayList<>();
		for (MethodInfo methodInfo : methodInfos)
		{
			if (methodInfo.getName().equals(method.getName()))
			{
				candidates.add(methodInfo);
			}
		}
		if (candidates.isEmpty())
		{
			return null;
		}

		// A single name match is taken without checking its parameters.
		if (candidates.size() == 1)
		{
			return candidates.get(0);
		}

		// overloaded: pick the first one with a matching number of parameters
		int pCount = method.getParamCount();
		for (MethodInfo candidate : candidates)
		{
			// A descriptor such as (ILjava/lang/String;)V parses to two parameter types, and that
			// count is compared with the reflected method's parameter count.
			String desc = candidate.getDescriptor();

			SignatureAttribute.MethodSignature signature = SignatureAttribute.toMethodSignature(desc);
			SignatureAttribute.Type[] types = signature.getParameterTypes();
			int count = types != null ? types.length : 0;
			if (count == pCount)
			{
				return candidate;
			}
		}

		// When no overload has the same parameter count, there is no offset.
		return null;
	}

	// OVERRIDES

	@Override
	public String toStringForDebugger()
	{
		return "JAVA NATIVE FUNCTION";
	}
}
