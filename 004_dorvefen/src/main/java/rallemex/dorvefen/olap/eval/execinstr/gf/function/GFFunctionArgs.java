package rallemex.dorvefen.olap.eval.execinstr.gf.function;
import java.util.Arrays;
import java.util.stream.Collectors;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.GFConstrainedContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.impl.IGFStrToFunctionCallback;
import rallemex.dorvefen.olap.entity.permissions.IOlapDimensionsPermission;
import rallemex.dorvefen.olap.eval.exception.IOlapEvaluationExceptionContext;
import rallemex.dorvefen.olap.entity.permissions.IOlapHierarchyPermission;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemaPermission;
import java.util.List;
import org.jetbrains.annotations.Nullable;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.dimension.OlapDimension;
import rallemex.dorvefen.olap.entity.scalar.OlapDoubleVectorEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.collection.OlapIterator;
import rallemex.dorvefen.olap.entity.level.OlapLevel;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapMemberFilter;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.option.OlapOption;
import rallemex.dorvefen.olap.entity.result.slicer.OlapResSlicer;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.entity.set.OlapSetFactory;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.entity.tuple.dimensionality.OlapTupleDimensionalityCache;
import rallemex.dorvefen.olap.eval.filter.dimension.OlapTupleFilter;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import java.io.Serializable;

import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.tupleevaluator.GFTupleEvaluator;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;

/**
 * The arguments of one function call evaluation: the argument nodes are executed on demand and
 * converted to what the function expects, errors pointing at the argument.
 */
public class GFFunctionArgs {
    private final GFTupleEvaluator evaluator;
    private final OlapFunctionCallInstr functionCallInstr;
    private final OlapInstr[] functionCallArgInstrs;
    private final OlapFunction function;
    private final GFNode[] args;

    public GFFunctionArgs(GFTupleEvaluator evaluator, OlapFunctionCallInstr functionCallInstr, OlapInstr[] functionCallArgInstrs, OlapFunction function, GFNode[] args) {
        this.evaluator = evaluator;
        this.functionCallInstr = functionCallInstr;
        this.functionCallArgInstrs = functionCallArgInstrs;
        this.function = function;
        this.args = args;
    }

    public OlapFunction getFunction() {
        return function;
    }

    /**
     * Same as getArgLength().
     */
    public int size() {
        return args.length;
    }

    public int getArgLength() {
        return args.length;
    }

    public GFNode getArg(int argNb) {
        return args[argNb];
    }

    /**
     * An index past the end counts as missing, the same as a null slot. Callers can probe optional
     * trailing arguments without a bounds check.
     */
    public boolean isMissingArg(int argNb) {
        return argNb >= args.length || args[argNb] == null;
    }

    /**
     * Throws, through onFunctionArgSizeError, when the function's argument info rejects the actual
     * count.
     */
    public void assertArgumentCount(GFContext context) {
        final OlapFunctionArgs argsInfo = function.getArgsInfo();
        if (!argsInfo.acceptArgCount(args.length))
            onFunctionArgSizeError(context);
    }

    // errors

    public IOlapEvaluationExceptionContext getErrorContext(GFContext context) {
        return functionCallInstr.createErrorContext(context.getLocale(), context.getNameContext(), context.isDimensionalityCheck());
    }

    /**
     * Falls back to the error context of the whole call when argNb is out of range or has no
     * instruction of its own.
     */
    public IOlapEvaluationExceptionContext getErrorContext(GFContext context, int argNb) {
        if (argNb >= 0 && argNb < functionCallArgInstrs.length && functionCallArgInstrs[argNb] != null)
            return functionCallArgInstrs[argNb].createErrorContext(context.getLocale(), context.getNameContext(), context.isDimensionalityCheck());
        return getErrorContext(context);
    }

    /**
     * Never returns. The generic return type lets callers write "return onFunctionError(...)" in a
     * method of any return type.
     */
    public <T> T onFunctionError(GFContext context, OlapErrorCode code, Serializable... params) {
        throw new OlapEvaluationException(getErrorContext(context), code, params);
    }

    public <T> T onFunctionError(GFContext context, int argNb, OlapErrorCode code, Serializable... params) {
        throw new OlapEvaluationException(getErrorContext(context, argNb), code, params);
    }

    /**
     * Positions are reported 1-based: argNb 0 appears as argument 1 in the message.
     */
    public <T> T onFunctionArgTypeMismatchError(GFContext context, int argNb, String expected, String actual) {
        throw new OlapEvaluationException(getErrorContext(context, argNb), OlapErrorCode.FUNCTION_ARGUMENT_TYPE_MISMATCH,
                functionCallInstr.getFunctionName(), argNb + 1, expected, actual);
    }

    public <T> T onFunctionArgSizeError(GFContext context) {
        throw new OlapEvaluationException(getErrorContext(context), OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT,
                functionCallInstr.getFunctionName(), args.length);
    }

    // plain entities

    public OlapEntity execute(GFContext context, int argNb) {
        // Does not check for a missing argument; callers must have ruled that out, or use
        // getNonMissingArgEntity.
        return args[argNb].execute(context, evaluator);
    }

    public OlapEntity getNonMissingArgEntity(GFContext context, int argNb, String expectedType) {
        // A missing argument is reported with its 1-based position and the type that was expected.
        if (isMissingArg(argNb))
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_ARGUMENT_MISSING, functionCallInstr.getFunctionName(), argNb + 1, expectedType);
        return execute(context, argNb);
    }

    // values

    public OlapScalarEntity toValue(GFContext context, int argNb, String expectedType) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, expectedType);
        // A scalar is returned unchanged. Any other entity is converted only when it allows
        // conversion; otherwise this is a type mismatch.
        if (entity instanceof OlapScalarEntity scalar)
            return scalar;
        if (entity.isToValueApplicable(context, evaluator))
            return entity.toValue(context, evaluator);
        return onFunctionArgTypeMismatchError(context, argNb, expectedType, entity.getFriendlyTypeName());
    }

    /**
     * The value of the argument when it has one, else the argument entity itself.
     */
    public OlapEntity toValueIfApplicable(GFContext context, int argNb, String expectedType) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, expectedType);
        // Scalars and entities that cannot be converted are returned unchanged. No type error is
        // raised here.
        if (!(entity instanceof OlapScalarEntity) && entity.isToValueApplicable(context, evaluator))
            return entity.toValue(context, evaluator);
        return entity;
    }

    public OlapScalarEntity asScalar(GFContext context, int argNb) {
        return toValue(context, argNb, "scalar");
    }

    public OlapNumericEntity toNumeric(GFContext context, int argNb) {
        // toValue already yields a scalar, so toNumericX only checks that it is numeric.
        return toNumericX(context, argNb, toValue(context, argNb, "numeric"));
    }

    /**
     * The given entity (evaluated from the argument) as a numeric.
     */
    public OlapNumericEntity toNumericX(GFContext context, int argNb, OlapEntity entity) {
        if (entity instanceof OlapNumericEntity numeric)
            return numeric;
        // Only non-scalars are converted. A scalar that is not numeric, such as a string, goes
        // straight to the mismatch error.
        if (!(entity instanceof OlapScalarEntity) && entity.isToValueApplicable(context, evaluator)) {
            final OlapScalarEntity value = entity.toValue(context, evaluator);
            if (value instanceof OlapNumericEntity numeric)
                return numeric;
            // The reported type is that of the converted value, not of the original entity.
            return onFunctionArgTypeMismatchError(context, argNb, "numeric", value.getFriendlyTypeName());
        }
        return onFunctionArgTypeMismatchError(context, argNb, "numeric", entity.getFriendlyTypeName());
    }

    public double toDouble(GFContext context, int argNb) {
        return toNumeric(context, argNb).doubleValue();
    }

    public int toInteger(GFContext context, int argNb) {
        return toNumeric(context, argNb).intValue();
    }

    public OlapDoubleVectorEntity toVector(GFContext context, int argNb) {
        // A vector is accepted either as the argument entity itself or as its converted value.
        final OlapEntity entity = toValueIfApplicable(context, argNb, "vector");
        if (entity instanceof OlapDoubleVectorEntity vector)
            return vector;
        return onFunctionArgTypeMismatchError(context, argNb, "vector", entity.getFriendlyTypeName());
    }

    public String toMdxStringExpression(GFContext context, int argNb) {
        final OlapScalarEntity value = toValue(context, argNb, "string");
        // An MDX null becomes "", so callers cannot tell a null argument from an empty string.
        if (value.isMdxNull())
            return "";
        return value.asString();
    }

    // options

    public OlapOption toOption(GFContext context, int argNb, OlapOption expected) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, expected.getLexeme());
        // Options are compared by identity, so the argument must evaluate to the very instance
        // passed as expected.
        if (entity != expected)
            return onFunctionArgTypeMismatchError(context, argNb, expected.getLexeme(), entity.getFriendlyTypeName());
        return expected;
    }

    /**
     * The option of the argument when it is one of the expected ones, null when the argument is
     * missing or is not an option (e.g. a regular last argument).
     */
    @Nullable
    public OlapOption toOptionalOptionX(GFContext context, int argNb, OlapOption... expected) {
        if (isMissingArg(argNb))
            return null;
        final OlapEntity entity = execute(context, argNb);
        // Any non-option result gives null, so the slot can be handled as a regular argument. An
        // option outside the expected ones is an error that lists them joined by "|", for example
        // "A|B".
        if (!(entity instanceof OlapOption))
            return null;
        for (OlapOption option : expected) {
            if (option == entity)
                return option;
        }
        return onFunctionArgTypeMismatchError(context, argNb, Arrays.stream(expected).map(OlapOption::getLexeme).collect(Collectors.joining("|")), entity.getFriendlyTypeName());
    }

    // members, tuples, sets

    public OlapMember toMember(GFContext context, int argNb) {
        return toMember(context, argNb, false);
    }

    @Nullable
    public OlapMember toMember(GFContext context, int argNb, boolean nullable) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, "member");
        // With nullable, an MDX null returns null before any conversion. Without it, the null goes
        // through conversion and ends in a mismatch unless a member comes out.
        if (nullable && entity.isMdxNull())
            return null;
        if (entity.isToMemberApplicable(context)) {
            final OlapMember member = entity.toNullableMember(context);
            // A null member is accepted only when nullable; otherwise it falls through to the type
            // mismatch.
            if (member != null || nullable)
                return member;
        }
        return onFunctionArgTypeMismatchError(context, argNb, "member", entity.getFriendlyTypeName());
    }

    @Nullable
    public OlapMember toMemberIfApplicable(GFContext context, int argNb) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, "member");
        // Never raises a type error: an entity that cannot be converted and a null member both
        // give null.
        return entity.isToMemberApplicable(context) ? entity.toNullableMember(context) : null;
    }

    @Nullable
    public OlapTuple toTuple(GFContext context, int argNb, boolean nullable) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, "tuple");
        if (nullable && entity.isMdxNull())
            return null;
        if (entity.isToTupleApplicable(context))
            return entity.toTuple(context);
        return onFunctionArgTypeMismatchError(context, argNb, "tuple", entity.getFriendlyTypeName());
    }

    public OlapTupleSet<? extends OlapTuple> toSet(GFContext context, int argNb) {
        return toSet(context, argNb, false);
    }

    @Nullable
    public OlapTupleSet<? extends OlapTuple> toSet(GFContext context, int argNb, boolean nullable) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, "set");
        // Unlike toMember, an MDX null is never an error here. Without nullable it becomes the
        // empty set.
        if (entity.isMdxNull())
            return nullable ? null : OlapSetFactory.empty();
        if (entity.isToSetApplicable(context))
            return entity.toSet(context);
        return onFunctionArgTypeMismatchError(context, argNb, "set", entity.getFriendlyTypeName());
    }

    @Nullable
    public OlapTupleSet<? extends OlapTuple> toSetIfApplicable(GFContext context, int argNb) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, "set");
        return entity.isToSetApplicable(context) ? entity.toSet(context) : null;
    }

    /**
     * The set of the argument, its tuples being made of one member.
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public OlapTupleSet<OlapMember> toMemberSet(GFContext context, int argNb, boolean nullable) {
        final OlapTupleSet<? extends OlapTuple> set = toSet(context, argNb, nullable);
        if (set == null)
            return null;
        // Only the first tuple is checked, after a reset; an empty set always passes.
        final OlapIterator<? extends OlapTuple> tuples = set.getIterator(false);
        tuples.reset();
        final OlapTuple first = tuples.next();
        if (first != null && !(first instanceof OlapMember))
            return onFunctionArgTypeMismatchError(context, argNb, "member set", set.getFriendlyTypeName());
        // Unchecked cast, backed only by the first-tuple check above.
        return (OlapTupleSet<OlapMember>) set;
    }

    // hierarchies

    @Nullable
    public OlapHierarchy toHierarchy(GFContext context, int argNb, boolean nullable) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, "hierarchy");
        if (nullable && entity.isMdxNull())
            return null;
        if (entity instanceof OlapHierarchy hierarchy)
            return hierarchy;
        // A dimension is accepted only when it has a single hierarchy; see toOnlyHierarchy.
        if (entity instanceof OlapDimension dimension)
            return toOnlyHierarchy(context, argNb, dimension);
        return onFunctionArgTypeMismatchError(context, argNb, "hierarchy", entity.getFriendlyTypeName());
    }

    /**
     * As toHierarchy but also accepting what belongs to a single hierarchy (level, member).
     */
    @Nullable
    public OlapHierarchy toHierarchyX(GFContext context, int argNb, boolean nullable) {
        final OlapEntity entity = getNonMissingArgEntity(context, argNb, "hierarchy");
        if (nullable && entity.isMdxNull())
            return null;
        if (entity instanceof OlapHierarchy hierarchy)
            return hierarchy;
        if (entity instanceof OlapDimension dimension)
            return toOnlyHierarchy(context, argNb, dimension);
        // A level or a member stands for its own hierarchy. A convertible entity that yields no
        // member falls through to the mismatch.
        if (entity instanceof OlapLevel level)
            return level.getHierarchy();
        if (entity.isToMemberApplicable(context)) {
            final OlapMember member = entity.toNullableMember(context);
            if (member != null)
                return member.getHierarchy();
        }
        return onFunctionArgTypeMismatchError(context, argNb, "hierarchy", entity.getFriendlyTypeName());
    }

    public OlapHierarchy toOnlyHierarchy(GFContext context, int argNb, OlapDimension dimension) {
        final IOlapDimensionsPermission permissions = context.getDimensionsPermissions();
        // The single-hierarchy test uses the context's dimension permissions, so the same
        // dimension can pass for one user and fail for another.
        if (!dimension.isSingleHierarchy(permissions))
            return onFunctionError(context, argNb, OlapErrorCode.FUNCTION_DIMENSION_WITH_MORE_THAN_ONE_HIERARCHY, ONames.uname4Log(dimension));
        return dimension.getSingleHierarchy(permissions);
    }

    // MDX string expressions

    /**
     * Compiles and evaluates an MDX expression given as a string (STRTOxxx functions); when
     * constrained, only member names are accepted.
     */
    public <T extends OlapEntity> T executeStrToMdxExpression(GFContext context,
                                                              boolean constrained,
                                                              OlapFunction strToFunction,
                                                              int argNb,
                                                              String expr,
                                                              String exprName,
                                                              IGFStrToFunctionCallback<T> callback) {
        // The constrained context is used for prepare and eval only. Compilation and the callback
        // also get the original context.
        final GFContext constrainedContext = constrained ? new GFConstrainedContext(context) : context;
        // Compilation errors are reported against the string argument rather than the whole call.
        final OlapInstr instr = context.getStatementExecutionContext().compileMdxValueExpression(getErrorContext(context, argNb), expr, exprName);
        final OlapEntity entity = instr.prepare(constrainedContext).eval(constrainedContext, false);
        // An MDX null result short-circuits to onEntityNull, and onEntity is not called.
        if (entity.isMdxNull())
            return callback.onEntityNull();
        return callback.onEntity(context, evaluator, constrainedContext, entity);
    }

    // context information

    public OlapSchema getSchema(GFContext context) {
        return context.getSchema();
    }

    public OlapCube getCube(GFContext context) {
        return context.getCube();
    }

    public String getUnderlyingCubeName(GFContext context) {
        return context.getCube().getUnderlying().getName(context.getNameContext());
    }

    public OlapNameContext getNameContext(GFContext context) {
        return context.getNameContext();
    }

    @Nullable
    public OlapMemberFilter getMemberFilter(GFContext context) {
        return context.getMemberFilter();
    }

    @Nullable
    public OlapTupleFilter getTupleFilter(GFContext context) {
        return context.getTupleFilter();
    }

    public OlapTupleDimensionalityCache getTupleDimensionalityCache(GFContext context) {
        return context.getTupleDimensionalityCache();
    }

    @Nullable
    public OlapMember getNullableCurrentMember(GFContext context, OlapHierarchy hierarchy) {
        return context.getNullableCurrentMember(hierarchy);
    }

    @Nullable
    public OlapHierarchy getDefaultTimeHierarchy(GFContext context) {
        final IOlapDimensionsPermission permissions = context.getDimensionsPermissions();
        // The first default time dimension in cube order wins; the result is null when the cube
        // has none.
        for (OlapDimension dimension : context.getCube().getDimensions()) {
            if (dimension.isDefaultTimeDimension())
                return dimension.getDefaultTimeHierarchy(permissions);
        }
        return null;
    }

    public IOlapSchemaPermission getSchemaPermissionsWithoutPerspective(GFContext context) {
        return context.getEvalContext().getSchemaPermissionsWithoutPerspective();
    }

    public IOlapHierarchyPermission getHierarchyPermissionsWithoutPerspective(GFContext context, OlapHierarchy hierarchy) {
        return context.getEvalContext().getHierarchyPermissionsWithoutPerspective(hierarchy);
    }

    public List<OlapMember> getAllCalculatedMembers(GFContext context) {
        return context.getStatementExecutionContext().getAllCalculatedMembers(context.getCube());
    }

    @Nullable
    public OlapTupleSet<OlapTuple> getSubSelectAxis(GFContext context, int axis) {
        return context.getStatementExecutionContext().getSubSelectAxis(axis);
    }

    @Nullable
    public OlapTupleSet<OlapTuple> getSlicerSet(GFContext context) {
        final OlapResSlicer slicer = context.getEvalContext().getSlicer();
        // Null, not an empty set, when the evaluation has no slicer.
        return slicer != null ? OlapSetFactory.instance(slicer.getTupleList()) : null;
    }
}
