package rallemex.dorvefen.plugin.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * User configured function (accessible via user-defined JAVA code).
 */
public abstract class OlapPluginUserJavaFunction {
  
  private final int minArgs;
  private final int maxArgs;
  /**
   * Each inner array is one accepted parameter list; getParameterType reuses its last entry for
   * positions beyond it.
   */
  private final Class[][] signatures;
    
  protected OlapPluginUserJavaFunction ( int minArgs, int maxArgs, Class... signature ) {
    this.minArgs = minArgs;
    this.maxArgs = maxArgs;
    // A single signature may be shorter than maxArgs, as the trailing type repeats for the extra
    // arguments, but never longer.
    if (maxArgs<signature.length)
      throw new CdProgrammingException ( "User JAVA function ["+getClass ().getSimpleName ()+"] inconsistency ["+maxArgs+"]  - ["+signature.length+"]" );
    signatures = new Class[1][];

    signatures[0] = signature;
  }
  
  /**
   * Derives min and max from the signature lengths, e.g. lengths 1 and 3 give minArgs 1 and
   * maxArgs 3; with no signatures min stays Integer.MAX_VALUE and max Integer.MIN_VALUE.
   */
  protected OlapPluginUserJavaFunction ( Class[]... signatures ) {
    this.signatures=signatures;
    int min=Integer.MAX_VALUE;
    int max=Integer.MIN_VALUE;
    Set<Integer> lens=new HashSet<> ();
    for (Class[] signature : signatures) {
      // Lengths must be distinct, so a length can pick out one signature.
      if (lens.contains(signature.length)) {
        throw new CdProgrammingException ( "User JAVA function [" + getClass ().getSimpleName () + "] inconsistency : " +
          "all signatures must be of different lengths");
      }
      lens.add(signature.length);
      min=Math.min(min,signature.length);
      max=Math.max(max,signature.length);
    }
    minArgs=min;
    maxArgs=max;
  }

  protected OlapPluginUserJavaFunction ( int minArgs, Class... signature ) {
    this(minArgs,minArgs,signature);
  }  

  public int getMinArgs () {
    return minArgs;
  }

  public int getMaxArgs () {
    return maxArgs;
  }

  public int getSignatureCount () {
    return signatures.length;
  }
  
  public int getParameterCount( int signaturePos ) {
    return signatures[signaturePos].length;      
  }
  
  public Class getParameterType( int signaturePos,int paramPos ) {
    Class[] signature = signatures[signaturePos];
    // Positions past the end map to the last type, e.g. signature (String, Double) and paramPos 4
    // give Double; an empty signature fails here.
    return signature[Math.min(paramPos,signature.length-1)];
  }

  protected static Class[] newArray ( Class<Double> doubleClass, int maxArgs ) {
    Class[] array=new Class[maxArgs];
    Arrays.fill(array,doubleClass);
    return array;
  }

  /**
   * Provides MDX/AST compiled from the user-function.
   * @param context underlying context
   * @param location location of the function in the source code
   * @param mdxNotation notation used for the function call
   * @param args method's parameters
   * @return the AST implementing this method (or <code>null</code>).
   */
  @Nullable
  public OlapInstr asInstr ( OlapCompilationContext context, OlapInstrLocationRange location, OlapFunctionCallInstr.Notation mdxNotation, OlapInstr[] args ) {
    return null;
  }

  /**
   * Evaluates the function. If any of the mandatory parameters is <code>NULL</code> while its type is primitive
   * => returns <code>NULL</code> without calling actual JAVA call.
   * @param signaturePos position in the signature
   * @param args arguments of the function
   * @return result of the function
   * @throws rallemex.dorvefen.plugin.function.OlapPluginEvaluationException if the number of arguments is invalid or evaluation fails
   */
  public Object eval( int signaturePos,Object[] args ) throws OlapPluginEvaluationException {
    int nArgs = args.length;
    if (nArgs < minArgs || nArgs>maxArgs) {
      throw new OlapPluginEvaluationException ( OlapPluginEvaluationException.Kind.VALUE_INVALID );
    }
    // Only the first minArgs arguments are checked; a null optional argument still reaches doEval.
    for (int idx=0;idx<minArgs;idx++) {
      if (args[idx] == null && getParameterType ( signaturePos,idx ).isPrimitive ()) {
        // don't call - parameter is NULL and value is primitive
        return null;
      }
    }

    return doEval(args);
  }

  /**
   * Actual evaluation of the JAVA function.
   * @param args arguments of the function

   * @return the result of the evaluation

   * @throws rallemex.dorvefen.plugin.function.OlapPluginEvaluationException if evaluation fails
   */
  protected abstract Object doEval(Object[] args) throws OlapPluginEvaluationException;

  public String getDescription () {
    return "";
  }
}
