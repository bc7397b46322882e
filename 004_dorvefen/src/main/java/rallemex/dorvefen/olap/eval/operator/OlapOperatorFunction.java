package rallemex.dorvefen.olap.eval.operator;

import rallemex.dorvefen.olap.entity.OlapEmptyEntity;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.eval.execinstr.OlapFunctionCallPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.OlapPreparedInstr;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.execinstr.gf.function.GFFunctionArgs;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFBinaryOperatorAndNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFBinaryOperatorNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFBinaryOperatorOrNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNode;
import rallemex.dorvefen.olap.eval.execinstr.gf.nodes.GFNodeBuildContext;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgs;
import rallemex.dorvefen.olap.eval.function.OlapFunctionArgumentType;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.operator.binary.OlapArithmeticBinaryOperator;
import rallemex.dorvefen.olap.eval.operator.binary.OlapBinaryOperator;
import rallemex.dorvefen.olap.eval.operator.binary.OlapComparisonBinaryOperator;
import rallemex.dorvefen.olap.eval.operator.binary.OlapInBinaryOperator;
import rallemex.dorvefen.olap.eval.operator.binary.OlapIsBinaryOperator;
import rallemex.dorvefen.olap.eval.operator.binary.OlapLogicalBinaryOperator;
import rallemex.dorvefen.olap.eval.operator.common.OlapOperatorName;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarMissingOperatorException;
import rallemex.dorvefen.olap.eval.operator.scalar.OlapScalarOperators;
import rallemex.dorvefen.olap.eval.select.context.IOlapPrepareContext;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An MDX operator as the compiler calls it: a function named by the operator ("+", "AND", "IS
 * NOT"...). Called with two arguments it is evaluated by its binary operator node; + - and NOT
 * are also prefix operators of one argument.
 */
public class OlapOperatorFunction extends OlapFunction {
    private final OlapOperatorName operatorName;
    @Nullable
    private final OlapBinaryOperator binary;

    public OlapOperatorFunction(OlapOperatorName operatorName, @Nullable OlapBinaryOperator binary, boolean unary) {
        // Minimum is 1 for prefix operators, else 2; maximum is 2 when a binary form exists, else
        // 1. So MINUS takes 1 or 2 arguments, MULTIPLY exactly 2, and NOT exactly 1.
        super(operatorName.mdx(), new OlapFunctionArgs(unary ? 1 : 2, binary != null ? 2 : 1) {
            @Override
            public OlapFunctionArgumentType getType(int pos) {
                // Every position gets the same type: IS and IN take entities, all other operators
                // take values.
                return isOnEntities(operatorName) ? OlapFunctionArgumentType.ENTITY : OlapFunctionArgumentType.VALUE;
            }
        });
        this.operatorName = operatorName;
        this.binary = binary;
    }

    /**
     * The operators of the language (the range a:b apart, see OlapRangeOperatorFunction).
     */
    public static List<OlapFunction> createAll() {
        List<OlapFunction> functions = new ArrayList<>();
        // + and - are the only operators that are both prefix and binary.
        functions.add(new OlapOperatorFunction(OlapOperatorName.PLUS, new OlapArithmeticBinaryOperator(OlapOperatorName.PLUS), true));
        functions.add(new OlapOperatorFunction(OlapOperatorName.MINUS, new OlapArithmeticBinaryOperator(OlapOperatorName.MINUS), true));
        for (OlapOperatorName name : new OlapOperatorName[]{OlapOperatorName.MULTIPLY, OlapOperatorName.DIVIDE, OlapOperatorName.POWER, OlapOperatorName.CONCAT}) {
            functions.add(new OlapOperatorFunction(name, new OlapArithmeticBinaryOperator(name), false));
        }
        for (OlapOperatorName name : new OlapOperatorName[]{OlapOperatorName.EQUALS, OlapOperatorName.NOT_EQUALS, OlapOperatorName.LESS,
                OlapOperatorName.LESS_OR_EQUALS, OlapOperatorName.GREATER, OlapOperatorName.GREATER_OR_EQUALS}) {
            functions.add(new OlapOperatorFunction(name, new OlapComparisonBinaryOperator(name), false));
        }
        for (OlapOperatorName name : new OlapOperatorName[]{OlapOperatorName.AND, OlapOperatorName.OR, OlapOperatorName.XOR}) {
            functions.add(new OlapOperatorFunction(name, new OlapLogicalBinaryOperator(name), false));
        }
        functions.add(new OlapOperatorFunction(OlapOperatorName.IS, new OlapIsBinaryOperator(OlapOperatorName.IS), false));
        functions.add(new OlapOperatorFunction(OlapOperatorName.IS_NOT, new OlapIsBinaryOperator(OlapOperatorName.IS_NOT), false));
        functions.add(new OlapOperatorFunction(OlapOperatorName.IN, new OlapInBinaryOperator(OlapOperatorName.IN), false));
        functions.add(new OlapOperatorFunction(OlapOperatorName.NOT_IN, new OlapInBinaryOperator(OlapOperatorName.NOT_IN), false));
        // NOT has no binary form, so it is always evaluated by evalForCluster.
        functions.add(new OlapOperatorFunction(OlapOperatorName.NOT, null, true));
        return functions;
    }

    /**
     * IS and IN look at the entities (members, tuples, sets), not at their values.
     */
    private static boolean isOnEntities(OlapOperatorName name) {
        return name == OlapOperatorName.IS || name == OlapOperatorName.IS_NOT || name == OlapOperatorName.IN || name == OlapOperatorName.NOT_IN;
    }

    public OlapOperatorName getOperatorName() {
        return operatorName;
    }

    @Override
    public boolean isScalar() {
        // A prefix-only operator (NOT) always yields a scalar; the others depend on their binary
        // operator.
        return binary == null || binary.isAlwaysScalar();
    }

    @Override
    public boolean isPostFixed() {
        return false;
    }

    @Override
    public String getMdxGroupName() {
        return "Operator";
    }

    @Override
    protected OlapPreparedInstr doPrepareFunctionCall(IOlapPrepareContext context, OlapFunctionCallInstr callInstr, OlapInstr[] args, OlapPreparedInstr[] pArgs) {
        // A one-argument call, or NOT, falls back to the generic function call handling.
        if (args.length != 2 || binary == null) {
            return super.doPrepareFunctionCall(context, callInstr, args, pArgs);
        }
        return new OlapFunctionCallPreparedInstr(callInstr, args, this, pArgs) {
            @Override
            public GFNode buildGFTree(GFNodeBuildContext bContext, boolean markedForValueEvaluation) {
                // Both operands are built for every operator. AND and OR get dedicated nodes; all
                // others share GFBinaryOperatorNode.
                GFNode[] nArgs = createArgsGFTree(bContext);
                switch (operatorName) {
                    case AND:
                        return new GFBinaryOperatorAndNode(markedForValueEvaluation, callInstr, binary, nArgs[0], nArgs[1]);
                    case OR:
                        return new GFBinaryOperatorOrNode(markedForValueEvaluation, callInstr, binary, nArgs[0], nArgs[1]);
                    default:
                        return new GFBinaryOperatorNode(markedForValueEvaluation, callInstr, binary, nArgs[0], nArgs[1]);
                }
            }
        };
    }

    /**
     * The prefix operators: -x, +x, NOT x (an empty operand stays empty, NOT empty is true).
     */
    @Override
    public OlapEntity evalForCluster(GFContext context, GFFunctionArgs args) {
        OlapEntity operand = args.getNonMissingArgEntity(context, 0, "scalar");
        // A NULL operand becomes the empty value without conversion, so -NULL stays empty and NOT
        // NULL gives TRUE.
        OlapScalarEntity value = operand.isMdxNull() ? OlapEmptyEntity.INSTANCE : args.toValue(context, 0, "scalar");
        try {
            switch (operatorName) {
                case MINUS:
                    // A type without unary minus raises OlapScalarMissingOperatorException, which
                    // is handled below.
                    return OlapScalarOperators.unaryMinus(value);
                case PLUS:
                    // Unary plus returns the operand as is, with no type check.
                    return value;
                default:
                    // Only NOT reaches here. Empty or false gives TRUE; anything isTrue accepts
                    // gives FALSE.
                    return value.isMdxNull() || !OlapScalarOperators.isTrue(value) ? OlapBooleanEntity.TRUE : OlapBooleanEntity.FALSE;
            }
        } catch (OlapScalarMissingOperatorException ex) {
            // The error names the expected type: logical for NOT, numeric otherwise.
            return args.onFunctionArgTypeMismatchError(context, 0, operatorName == OlapOperatorName.NOT ? "logical" : "numeric", value.getFriendlyTypeName());
        }
    }
}
