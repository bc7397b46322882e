/*
 * Abstract factory that a module registers to build its method-call instructions, typed by the
 * instruction class it produces. Subclasses must supply the module name and create. Native
 * function bodies and executors are optional: by default they fail, either at compile time with a
 * compilation error or at run time with a RuntimeException. isJava tells the repository whether
 * the factory may also be filed under the "JAVA" name.
 */
package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

@SuppressWarnings("rawtypes")
public abstract class OlapModuleMethodCallInstrFactory<T extends OlapModuleMethodCallInstr> {
   protected OlapModuleMethodCallInstrFactory() {
   }

   //-------------------------------------------------------------------------
   public boolean isJava() {
      // Defaults to false; only a factory that returns true can be stored under the "JAVA" key by
      // OlapModuleMethodsRepository.registerModule.
      return false;
   }

   //-------------------------------------------------------------------------
   public abstract String getModuleName();

   //-------------------------------------------------------------------------
   public abstract T create(OlapCompilationContext compilationContext,
                            OlapInstrLocationRange locationRange,
                            String methodName,
                            boolean memberCall,
                            OlapMethodCallArgInstr[] argInstrs);

   //-------------------------------------------------------------------------
   public OlapInstr createNativeFunction(OlapCompilationContext compilationContext,
                                         OlapInstrLocationRange locationRange,
                                         MdxFunctionNativeBodyExpression program,
                                         String engine) {
      // By default every native function body is rejected with NATIVE_FUNCTION_ERROR, naming the
      // function and this module; a module must override this to accept native code.
      throw new OlapCompilationException(compilationContext,
                                         OlapErrorCode.NATIVE_FUNCTION_ERROR,
                                         program.getFunctionName(),
                                         "native function for module " + getModuleName() + " not supported");
   }

   //-------------------------------------------------------------------------
   public IOlapModuleExecutor createExecutor() {
      // By default a module has no executor, and asking for one is reported as an internal error.
      throw new RuntimeException("internal error: executor for module [" + getModuleName() + "] not supported");
   }
}
