/*
 * Runs calls from an evaluated MDX expression into Java fields, methods and constructors. execute
 * picks one of three subclass hooks: a field read, a call with no arguments, or a call using the
 * argument nodes stored by addGFNodes. It then turns the returned Java value into an OlapEntity.
 * Each reflection failure is logged and rethrown as an OlapEvaluationException with a matching
 * error code. Static helpers convert argument entities to Java values by the target's parameter
 * types and convert results back, while the lookup helpers hand member resolution to the
 * reflection utilities.
 */
package rallemex.dorvefen.olap.eval.method;

import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDateTimeEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapWrappedEntity;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;
import java.util.Optional;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public abstract class OlapJavaMethodHelper extends OlapGenericObjectMethodHelper {

    /**
     * This is the source range of the call instruction, kept for subclasses to report errors
     * against.
     */
    protected final OlapInstrLocationRange location;

    /**
     * This is fixed at construction and chooses the field path in execute before the arguments are
     * considered.
     */
    private final boolean isField;
    private final String moduleName;
    private final String methodName;

    /**
     * This is null until addGFNodes runs, and a null or empty array selects the no-argument path.
     */
    protected GFNode[] gfArgs;

    public OlapJavaMethodHelper(OlapMethodCallInstr instr, boolean isField) {
        location = instr.getLocationRange();
        this.isField = isField;
        moduleName = instr.getModuleName();
        methodName = instr.getMethodName();
    }

    public String getModuleName() {
        return moduleName;
    }

    public String getModulePrefix() {
        // This prefix appears in error messages. For example, module "Math" with the notation "."
        // gives "Math.".
        return moduleName + getCallNotation();
    }

    protected abstract String getCallNotation();

    public String getMethodName() {
        return methodName;
    }

    public boolean isField() {
        return isField;
    }

    private boolean isNoArgMethod() {
        return gfArgs == null || gfArgs.length == 0;
    }

    /**
     * The field check comes first, so a field access never looks at gfArgs; otherwise the argument
     * count decides between the two method hooks.
     */
    @Override
    public OlapEntity execute(GFContext context, GFTupleEvaluator cache) {
        try {
            // invoke Java method
            final Object javaResult;
            if (isField()) {
                javaResult = executeForField(context, cache);
            } else if (isNoArgMethod()) {
                javaResult = executeForNoArgMethod(context, cache);
            } else {
                javaResult = executeForMethod(context, cache);
            }

            // handle execution response
            return convertJavaResultToEntity(context, cache, javaResult);

        } catch (InvocationTargetException ex) {
            // InvocationTargetException wraps what the Java code itself threw, so the message
            // reports the target exception rather than the wrapper.
            OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() + " )", ex);
            throw new OlapEvaluationException(context,
                    OlapErrorCode.METHOD_EXEC_ERROR, getModulePrefix(), getMethodName(),
                    String.valueOf(ex.getTargetException()));
        } catch (IllegalAccessException ex) {
            OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() + " )", ex);
            throw new OlapEvaluationException(context,
                    OlapErrorCode.METHOD_EXEC_ERROR, getModulePrefix(), getMethodName(),
                    String.valueOf(ex));
        } catch (InstantiationException | NoSuchFieldException ex) {
            // Instantiation failures get the same unknown-field code as missing fields.
            OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() + " )", ex);
            throw new OlapEvaluationException(context,
                    OlapErrorCode.METHOD_FIELD_UNKNOWN, getModulePrefix(), getMethodName(),
                    String.valueOf(ex));
        } catch (NoSuchMethodException ex) {
            // This also catches members that exist but are not on the allow list, because
            // assertAuthorized raises the same exception.
            OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() + " )", ex);
            throw new OlapEvaluationException(context,
                    OlapErrorCode.METHOD_UNKNOWN, getModulePrefix(), getMethodName(),
                    String.valueOf(ex));
        } catch (RuntimeException ex) {
            // Evaluation errors that were already raised, such as parameter type errors, pass
            // through unchanged so their specific code is not replaced with METHOD_EXEC_ERROR.
            if (ex instanceof OlapEvaluationException) {
                throw ex;
            }
            OlapLoggers.MDX_EVALUATION.error(getModuleName() + " Method Error ( " + getMethodName() + " )", ex);
            throw new OlapEvaluationException(context,
                    OlapErrorCode.METHOD_EXEC_ERROR, getModulePrefix(), getMethodName(),
                    String.valueOf(ex));
        }
    }

    @Nullable
    private Object executeForField(GFContext context, GFTupleEvaluator cache)
            throws NoSuchFieldException, IllegalAccessException {
        return doExecuteForField(context, cache);
    }

    @Nullable
    protected abstract Object doExecuteForField(GFContext context, GFTupleEvaluator cache)
            throws NoSuchFieldException, IllegalAccessException;

    @Nullable
    private Object executeForNoArgMethod(GFContext context, GFTupleEvaluator cache)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        return doExecuteForNoArgMethod(context, cache);
    }

    @Nullable
    protected abstract Object doExecuteForNoArgMethod(GFContext context, GFTupleEvaluator cache)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException;

    @Nullable
    private Object executeForMethod(GFContext context, GFTupleEvaluator cache)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException {
        return doExecuteForMethod(context, cache);
    }

    @Nullable
    protected abstract Object doExecuteForMethod(GFContext context, GFTupleEvaluator cache)
            throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, InstantiationException;

    /**
     * Converts each argument entity to the Java type at the same position in the target's
     * parameter list, and a null entity becomes Java null. params must be no longer than the
     * parameter types. For example, two entities for a (String, double) method give a two-element
     * array.
     */
    public static Object[] convertScalarEntityParamsToJavaNativeValues(
            OlapInstrLocationRange error, OlapJavaMethod method, OlapEntity[] params) {
        final Class<Object>[] expectedTypes = method.getParamTypes();
        final Object[] jParams = new Object[params.length];
        int idx = 0;
        while (idx < params.length) {
            final OlapEntity param = params[idx];
            try {
                // idx advances only on success, and any failure leaves the loop by throwing.
                jParams[idx] = param == null ? null : param.asJavaNativeValue(expectedTypes[idx]);
                idx++;
            } catch (RuntimeException ex) {
                // Building the detailed message calls back into the entity and can fail itself, so
                // it is guarded.
                try {
                    OlapLoggers.MDX_EVALUATION.info("[mdx] Java method " + method.getName() + " : param ["
                            + idx + "] type mismatch", ex);
                    // A parameter without a name is shown by its position, for example ":1" for
                    // the second one.
                    final String paramName = Optional.ofNullable(method.getParamName(idx)).orElse(":" + idx);
                    final String actualType = param.getFriendlyTypeName();
                    final String expectedType = expectedTypes[idx].getName();
                    throw new OlapEvaluationException(error,
                            OlapErrorCode.METHOD_EXEC_PARAM_ERROR,
                            method.getName(), paramName, expectedType, actualType, param.asString());
                } catch (RuntimeException messageEx) {
                    // The parameter error just built is the expected outcome and is rethrown; any
                    // other failure falls back to the original conversion exception.
                    if (messageEx instanceof OlapEvaluationException ee) {
                        if (ee.isCausedBy(OlapErrorCode.METHOD_EXEC_PARAM_ERROR)) {
                            throw messageEx;
                        }
                    }

                    OlapLoggers.MDX_EVALUATION.warn("[mdx] could not retrieve the error message", messageEx);
                    throw ex;
                }
            }
        }
        return jParams;
    }

    /**
     * Null maps to the empty entity and entities pass through unchanged. The checks then run in
     * order: Double and Float keep their fractions, the four integer types keep exact long values,
     * and other Number types go through doubleValue. Anything left unmatched is wrapped as an
     * opaque object.
     */
    public static OlapEntity convertJavaResultToEntity(GFContext context,
                                                       GFTupleEvaluator cache,
                                                       @Nullable Object result) {
        if (result == null) {
            return OlapEmptyEntity.INSTANCE;
        }
        // MDX entity
        if (result instanceof OlapEntity) {
            return (OlapEntity) result;
        }
        if (result instanceof Double || result instanceof Float) {
            return new OlapNumericEntity(((Number) result).doubleValue());
        }
        // For example, Integer 7 becomes a long-valued numeric 7, not 7.0.
        if (result instanceof Long || result instanceof Integer || result instanceof Short || result instanceof Byte) {
            return new OlapNumericEntity(((Number) result).longValue());
        }
        if (result instanceof Number) {
            return new OlapNumericEntity(((Number) result).doubleValue());
        }
        // Other scalar entities
        if (result instanceof Boolean) {
            return OlapBooleanEntity.value((Boolean) result);
        }
        if (result instanceof String) {
            return new OlapStringEntity<>((String) result);
        }
        // Subclasses of Date also match here and become date-time entities.
        if (result instanceof Date) {
            return new OlapDateTimeEntity((Date) result);
        }
        if (result instanceof LocalDateTime) {
            return new OlapDateTimeEntity((LocalDateTime) result);
        }
        if (result instanceof LocalDate) {
            return new OlapDateEntity((LocalDate) result);
        }
        // Only primitive double arrays match; Double[] and other arrays fall through to the
        // wrapper.
        if (result instanceof double[]) {
            return new OlapDoubleVectorEntity((double[]) result);
        }
        // object
        return new OlapWrappedEntity(result);
    }

    /**
     * The field and method lookups all delegate to OlapJavaMethodReflectionUtils, and lookup
     * failures surface as the checked exceptions that execute maps.
     */
    protected Field lookupJavaField(Class<?> clazz, String fieldName) throws NoSuchFieldException {
        return OlapJavaMethodReflectionUtils.lookupField(clazz, fieldName);
    }

    protected OlapJavaMethod lookupJavaMethod(Class<?> clazz, String methodName) throws NoSuchMethodException {
        return OlapJavaMethodReflectionUtils.lookupMethod(clazz, methodName);
    }

    protected OlapJavaMethod lookupJavaConstructor(Class<?> clazz) throws NoSuchMethodException {
        return OlapJavaMethodReflectionUtils.lookupConstructor(clazz);
    }

    protected <T extends OlapScalarEntity> OlapJavaMethod lookupJavaMethod(
            Class<?> clazz, String methodName, T[] params) throws NoSuchMethodException {
        return OlapJavaMethodReflectionUtils.lookupMethod(clazz, methodName, params);
    }

    protected <T extends OlapScalarEntity> OlapJavaMethod lookupJavaConstructor(Class<?> clazz, T[] params)
            throws NoSuchMethodException {
        return OlapJavaMethodReflectionUtils.lookupConstructor(clazz, params);
    }

    /**
     * The array itself is stored without copying, and it drives both the no-argument check and the
     * node walk.
     */
    @Override
    public void addGFNodes(GFNode[] gfArgs) {
        this.gfArgs = gfArgs;
    }

    /**
     * With recursive set, each argument walks its own subtree through its forEachNode; otherwise
     * only the direct arguments are passed to the consumer. gfArgs must be set before this is
     * called.
     */
    @Override
    public void forEachNode(Consumer<GFNode> consumer, boolean recursive) {
        for (int i = 0; i < gfArgs.length; i++) {
            final GFNode node = gfArgs[i];
            if (recursive) {
                node.forEachNode(consumer);
            } else {
                consumer.accept(node);
            }
        }
    }

    @Override
    public String toStringForDebugger() {
        // For example, module Math with method abs gives "Math.abs(...)" for a call and "Math.abs"
        // for a field.
        return moduleName + '.' + methodName + (isField ? "" : "(...)");
    }

}
