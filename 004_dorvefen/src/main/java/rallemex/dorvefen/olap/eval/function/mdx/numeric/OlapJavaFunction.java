package rallemex.dorvefen.olap.eval.function.mdx.numeric;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapEntityFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.method.OlapJavaMethodHelper;
import rallemex.dorvefen.plugin.function.OlapPluginEvaluationException;
import rallemex.dorvefen.plugin.function.OlapPluginUserJavaFunction;

/**
 * MDX function implemented by a user Java function (plugin): the arguments are converted to the
 * Java types of the signature whose length matches, the result back to an entity.
 */
public class OlapJavaFunction extends OlapEntityFunction {
    private final OlapPluginUserJavaFunction function;

    public OlapJavaFunction(String name, OlapPluginUserJavaFunction function) {
        // The minimum and maximum argument counts come from the plugin function, and every
        // argument is typed as a value.
        super(name, new OlapFunctionArgs(function.getMinArgs(), function.getMaxArgs()) {
            @Override
            public OlapFunctionArgumentType getType(int pos) {
                return OlapFunctionArgumentType.VALUE;
            }
        });
        this.function = function;
    }

    public OlapPluginUserJavaFunction getFunction() {
        return function;
    }

    @Override
    public String getDescription() {
        return function.getDescription();
    }

    @Override
    public boolean isScalar() {
        return true;
    }

    @Override
    public OlapEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        int count = args.size();
        int signaturePos = 0;
        // The first signature whose parameter count equals the number of arguments given is used.
        // If none matches, signature 0 is used.
        for (int ii = 0; ii < function.getSignatureCount(); ii++) {
            if (function.getParameterCount(ii) == count) {
                signaturePos = ii;
                break;
            }
        }
        Object[] javaArgs = new Object[count];
        for (int ii = 0; ii < count; ii++) {
            // A missing argument stays null in javaArgs, just as an empty (MDX null) value does.
            if (args.isMissingArg(ii)) {
                continue;
            }
            OlapScalarEntity value = args.toValue(context, ii, "scalar");
            // Non-empty values are converted to the parameter type of the chosen signature at the
            // same position.
            javaArgs[ii] = value.isMdxNull() ? null : value.asJavaNativeValue(function.getParameterType(signaturePos, ii));
        }
        try {
            Object result = function.eval(signaturePos, javaArgs);
            return OlapJavaMethodHelper.convertJavaResultToEntity(context, null, result);
        } catch (OlapPluginEvaluationException ex) {
            // A plugin error becomes an evaluation error carrying the function name.
            // String.valueOf turns a null message into "null".
            throw new OlapEvaluationException(ex, context, OlapErrorCode.USER_JAVA_FUNCTION_EVALUATION_GENERAL, getName(), String.valueOf(ex.getMessage()));
        }
    }
}
