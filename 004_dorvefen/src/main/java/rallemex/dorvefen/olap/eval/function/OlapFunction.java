package rallemex.dorvefen.olap.eval.function;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehavior;
import rallemex.dorvefen.cluster.shared.schema.S_NonEmptyBehaviorFactoryContext;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.OlapFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.literal.OlapLiteralInstr;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;
import rallemex.dorvefen.olap.eval.select.context.OlapNonEmptyBehaviorException;

import java.io.Serializable;

/**
 * An MDX function (or operator) known by name; it checks its arguments through its OlapFunctionArgs
 * and is evaluated on the evaluated arguments.
 */
public abstract class OlapFunction {
    private final String name;
    private final OlapFunctionArgs argsInfo;
    /**
     * Volatile: it is written under the repository lock but read by isUserDefined without any
     * lock.
     */
    private volatile boolean userDefined;

    protected OlapFunction(String name, OlapFunctionArgs argsInfo) {
        this.name = name;
        this.argsInfo = argsInfo;
    }

    public String getName() {
        return name;
    }

    public OlapFunctionArgs getArgsInfo() {
        return argsInfo;
    }

    public String getDescription() {
        return "";
    }

    /**
     * The accepted argument counts as shown to XMLA clients, e.g. "[2..3]".
     */
    public String getParametersDescription() {
        return argsInfo.toString();
    }

    /**
     * True for the functions registered by plugins (not built in the engine).
     */
    public boolean isUserDefined() {
        return userDefined;
    }

    /**
     * Package-private: only the repository marks a function, when registering it. Nothing ever
     * clears the mark.
     */
    void setUserDefined() {
        userDefined = true;
    }

    public String getMdxGroupName() {
        // Derived from isScalar, so overriding isScalar also changes the group shown.
        return isScalar() ? "Scalar" : "Entity";
    }

    public String getLibraryName() {
        return isUserDefined() ? "Plugin" : "MDX";
    }

    /**
     * Whether the result is a scalar (number, string...) rather than a member, tuple, set...
     */
    public abstract boolean isScalar();

    /**
     * True for functions declared in MDX (WITH FUNCTION, CREATE FUNCTION).
     */
    public boolean isDeclared() {
        return false;
    }

    /**
     * A postfixed function may be called with the method notation: x.Name(args).
     */
    public boolean isPostFixed() {
        return true;
    }

    /**
     * Prepares the (non-missing) arguments then the call itself.
     */
    public OlapPreparedInstr prepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args) {
        OlapPreparedInstr[] pArgs = new OlapPreparedInstr[args.length];
        for (int ii = 0; ii < args.length; ii++) {
            // A missing argument stays null in pArgs, at the same position as in args.
            pArgs[ii] = args[ii] != null ? args[ii].prepare(context) : null;
        }
        // The arguments are already prepared when doPrepareFunctionCall runs; subclasses change
        // only how the call itself is prepared.
        return doPrepareFunctionCall(context, callInstr, args, pArgs);
    }

    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        return new OlapFunctionCallPreparedInstr(callInstr, args, this, pArgs);
    }

    /**
     * How many tuples the caller may keep from the result of this call, -1 when unknown: known for
     * Head(call, n) with a constant n.
     */
    protected int doPrepareLimit(OlapFunctionCallInstr callInstr) {
        // Only when this call is the direct parent-side argument of a Head call; any other parent
        // gives -1.
        if (callInstr.getParent() instanceof OlapFunctionCallInstr parent && "Head".equalsIgnoreCase(parent.getFunctionName())) {
            OlapInstr[] parentArgs = parent.getArgs();
            // The limit is known only when this call is the first argument and the count is a
            // numeric literal. For example, Head(Children(x), 5) gives 5, and Head(s, n) gives -1.
            if (parentArgs.length == 2 && parentArgs[0] == callInstr && parentArgs[1] instanceof OlapLiteralInstr count
                    && count.getValue() instanceof OlapNumericEntity numeric) {
                // A negative count gives 0, e.g. Head(s, -3).
                return Math.max(0, numeric.intValue());
            }
        }
        return -1;
    }

    /**
     * Evaluates the call on its evaluated arguments. Functions applying a lambda to the tuples of a
     * set are evaluated through the prepared instruction built by doPrepareFunctionCall instead.
     */
    public OlapEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        // Throws by default, so subclasses evaluated on their argument values must override it.
        throw new CdProgrammingException("[" + name + "] is evaluated through its prepared instruction");
    }

    /**
     * By default a function result has no known non-empty behavior.
     */
    public S_NonEmptyBehavior nonEmptyBehavior(S_NonEmptyBehaviorFactoryContext context, GFNode[] args) throws OlapNonEmptyBehaviorException {
        // The exception names the function that has no non-empty behavior.
        throw new OlapNonEmptyBehaviorException("function " + name);
    }

    /**
     * Raises the evaluation error of this function; declared with a result so that callers can
     * write "return onFunctionError(...)".
     */
    protected <T> T onFunctionError(IOlapEvaluationExceptionContext context, OlapErrorCode errorCode, Serializable... params) {
        throw new OlapEvaluationException(context, errorCode, params);
    }

    /**
     * Raises the type mismatch error of the argument argNb (0 based) of this function.
     */
    protected <T> T onFunctionArgTypeMismatchError(IOlapEvaluationExceptionContext context, int argNb, String expected, String actual) {
        // argNb is 0-based but the message gets argNb + 1, e.g. argNb 0 is reported as argument 1.
        throw new OlapEvaluationException(context, OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH, name, argNb + 1, expected, actual);
    }

    @Override
    public String toString() {
        // A function Sum accepting 2 or 3 arguments prints as Sum[2..3].
        return name + argsInfo;
    }
}
