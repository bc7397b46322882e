package rallemex.dorvefen.olap.compiler;

import rallemex.common.classes.CdClassRepository;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.caseexpr.MdxCaseExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateCalcMemberStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateCategoryMemberStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateSetStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionArgExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.function.MdxFunctionNativeBodyExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxDoubleLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxFalseLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxLongLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxNullLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxStringLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.literal.MdxTrueLiteralExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxModuleMethodCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.method.MdxObjectMethodCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.operator.MdxBinaryOperatorCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.operator.MdxOperatorCallExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.option.MdxOptionExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.set.MdxSetExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.tuple.MdxTupleOrParenExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.writeback.MdxTransactionStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.writeback.MdxUpdateCubeStatementExpression;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.compiler.ast.create.MdxCreateCalcMemberStatementCompiler;
import rallemex.dorvefen.olap.compiler.ast.create.MdxCreateCategoryMemberStatementCompiler;
import rallemex.dorvefen.olap.compiler.ast.create.MdxCreateSetStatementExpressionCompiler;
import rallemex.dorvefen.olap.compiler.ast.function.MdxNativeFunctionExpressionCompiler;
import rallemex.dorvefen.olap.compiler.ast.method.MdxModuleMethodCallExpressionCompiler;
import rallemex.dorvefen.olap.compiler.ast.method.MdxObjectMethodCallExpressionCompiler;
import rallemex.dorvefen.olap.compiler.ast.option.MdxOptionExpressionCompiler;
import rallemex.dorvefen.olap.compiler.ast.select.MdxSelectStatementCompiler;
import rallemex.dorvefen.olap.compiler.ast.writeback.MdxTransactionStatementCompiler;
import rallemex.dorvefen.olap.compiler.ast.writeback.MdxUpdateCubeStatementCompiler;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationException;
import rallemex.dorvefen.olap.compiler.exception.OlapCompilationExceptionContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.OlapNullEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapBooleanEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapNumericEntity;
import rallemex.dorvefen.olap.entity.scalar.OlapStringEntity;
import rallemex.dorvefen.olap.eval.function.OlapFunction;
import rallemex.dorvefen.olap.eval.function.OlapFunctionCallInstr;
import rallemex.dorvefen.olap.eval.function.OlapFunctionRepository;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunctionArgInstr;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunctionParameter;
import rallemex.dorvefen.olap.eval.function.mdx.OlapStaticNoParamDeclaredFunction;
import rallemex.dorvefen.olap.eval.function.mdx.OlapStaticWithParamDeclaredFunction;
import rallemex.dorvefen.olap.eval.function.mdx.numeric.OlapJavaFunction;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectFunction;
import rallemex.dorvefen.mdx.parser.ast.expression.create.MdxCreateFunctionStatementExpression;
import rallemex.dorvefen.olap.eval.create.OlapCreateFunctionStatementInstr;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.literal.OlapLiteralInstr;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodCallInstrFactory;
import rallemex.dorvefen.olap.eval.method.OlapModuleMethodsRepository;
import rallemex.dorvefen.olap.eval.tuple.OlapTupleOrParenInstr;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepository;

import rallemex.dorvefen.mdx.parser.ast.expression.drillthrough.MdxDrillthroughStatementExpression;
import rallemex.dorvefen.olap.goodies.drillthrough.OlapDrillthroughInstr;
import rallemex.dorvefen.olap.eval.select.OlapTopLevelSelectInstr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jetbrains.annotations.Nullable;

/**
 * Compiles parsed MDX expressions into instructions. Functions are looked up by name in the
 * schema functions (built-in then declared ones), or in the function repository without schema; operators, sets "{...}" and CASE are function
 * calls of the function named by their text ("+", "{}", "CASE", ...). Errors are located at the
 * expression being compiled.
 */
public class OlapCompilationContext implements OlapCompilationExceptionContext {
    /**
     * One instance of each compiler serves every context; per-compilation state is passed to them
     * as this context.
     */
    private static final MdxModuleMethodCallExpressionCompiler MODULE_METHOD = new MdxModuleMethodCallExpressionCompiler();
    private static final MdxObjectMethodCallExpressionCompiler OBJECT_METHOD = new MdxObjectMethodCallExpressionCompiler();
    private static final MdxNativeFunctionExpressionCompiler NATIVE_FUNCTION = new MdxNativeFunctionExpressionCompiler();
    private static final MdxCreateCalcMemberStatementCompiler CREATE_CALC_MEMBER = new MdxCreateCalcMemberStatementCompiler();
    private static final MdxCreateCategoryMemberStatementCompiler CREATE_CATEGORY_MEMBER = new MdxCreateCategoryMemberStatementCompiler();
    private static final MdxCreateSetStatementExpressionCompiler CREATE_SET = new MdxCreateSetStatementExpressionCompiler();
    private static final MdxOptionExpressionCompiler OPTION = new MdxOptionExpressionCompiler();
    private static final MdxSelectStatementCompiler SELECT = new MdxSelectStatementCompiler();
    private static final MdxTransactionStatementCompiler TRANSACTION = new MdxTransactionStatementCompiler();
    private static final MdxUpdateCubeStatementCompiler UPDATE_CUBE = new MdxUpdateCubeStatementCompiler();

    private final CdXmlaCaller caller;
    @Nullable
    private final OlapSchemaFunctionRepository schemaFunctions;
    private final OlapProperties properties;
    private final CdClassRepository classRepository;
    private final OlapFunctionRepository functionRepository;
    private final OlapModuleMethodsRepository moduleMethodsRepository;

    /**
     * The expression being compiled, where errors are located.
     */
    @Nullable
    private MdxExpression current;

    /**
     * The parameters of the declared function whose body is being compiled.
     */
    @Nullable
    private List<String> functionParameters;

    /**
     * The functions declared by the statements compiled so far (WITH FUNCTION, CREATE FUNCTION).
     */
    private final Map<String, OlapDeclaredFunction> declaredFunctions = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public OlapCompilationContext(CdXmlaCaller caller, @Nullable OlapSchemaFunctionRepository schemaFunctions, OlapProperties properties,
                                  CdClassRepository classRepository, OlapFunctionRepository functionRepository,
                                  OlapModuleMethodsRepository moduleMethodsRepository) {
        this.caller = caller;
        this.schemaFunctions = schemaFunctions;
        this.properties = properties;
        this.classRepository = classRepository;
        this.functionRepository = functionRepository;
        this.moduleMethodsRepository = moduleMethodsRepository;
    }

    public OlapProperties getProperties() {
        return properties;
    }

    public CdClassRepository getClassRepository() {
        return classRepository;
    }

    @Nullable
    public OlapModuleMethodCallInstrFactory lookupModuleMethods(String moduleName) {
        return moduleMethodsRepository.lookupModule(moduleName);
    }

    @Nullable
    @Override
    public OlapInstrLocationRange getErrorLocation() {
        // Null when nothing is being compiled, so errors raised then have no location.
        return current != null ? MdxEntityCompiler.createRange(current) : null;
    }

    public OlapInstr compile(MdxExpression mdx) {
        // Restored in finally, so an exception caught further up does not leave current on the
        // failed child.
        MdxExpression previous = current;
        current = mdx;
        try {
            return doCompile(mdx);
        } finally {
            current = previous;
        }
    }

    private OlapInstr doCompile(MdxExpression mdx) {
        if (mdx instanceof MdxIdentifierExpression id) {
            // Looked up only inside a function body; when asSingleRegularName gives null, the
            // identifier is compiled as a plain identifier.
            final String name = functionParameters != null ? MdxEntityCompiler.createOlapIdentifier(id).asSingleRegularName() : null;
            // Case-insensitive; with duplicate parameter names the first one wins.
            final int index = name != null ? indexOfIgnoreCase(functionParameters, name) : -1;
            if (index != -1) {
                // Inside the body a parameter takes precedence over any other identifier spelled
                // the same way.
                return new OlapDeclaredFunctionArgInstr(MdxEntityCompiler.createRange(id), index, name);
            }
            return new OlapIdentifierInstr(MdxEntityCompiler.createRange(id), id, MdxEntityCompiler.createOlapIdentifier(id));
        }
        if (mdx instanceof MdxFunctionCallExpression call) {
            return compileFunctionCall(call);
        }
        if (mdx instanceof MdxTupleOrParenExpression tuple) {
            // The instruction gets every expression, whether the parentheses hold one expression
            // or a tuple.
            return new OlapTupleOrParenInstr(MdxEntityCompiler.createRange(tuple), compileAll(tuple.getExprs()));
        }
        if (mdx instanceof MdxSetExpression set) {
            // Braces are a call of the function named "{}", so lookupFunction must resolve that
            // name or CUBE_UNKNOWN_FUNCTION is thrown.
            return compileCall(set, "{}", OlapFunctionCallInstr.Notation.OPERATOR, compileAll(set.getExprs()));
        }
        if (mdx instanceof MdxOperatorCallExpression operator) {
            // The operator text is the function name, e.g. a + b calls "+" with two arguments.
            return compileCall(operator, operator.getOperatorName(), OlapFunctionCallInstr.Notation.OPERATOR, compileAll(operator.getChildren()));
        }
        if (mdx instanceof MdxCaseExpression caseExpr) {
            return compileCase(caseExpr);
        }
        if (mdx instanceof MdxOptionExpression option) {
            return OPTION.compile(this, option);
        }
        if (mdx instanceof MdxFunctionNativeBodyExpression nativeBody) {
            return NATIVE_FUNCTION.compile(this, nativeBody);
        }
        if (mdx instanceof MdxModuleMethodCallExpression moduleCall) {
            return MODULE_METHOD.compile(this, moduleCall);
        }
        if (mdx instanceof MdxObjectMethodCallExpression objectCall) {
            return OBJECT_METHOD.compile(this, objectCall);
        }
        if (mdx instanceof MdxSelectStatementExpression select) {
            return SELECT.compile(this, select);
        }
        // Handled only when the drillthrough wraps a SELECT statement; otherwise it falls through
        // to the unknown-function error. The cast requires SELECT.compile to return an
        // OlapTopLevelSelectInstr. Max rows is null when not given.
        if (mdx instanceof MdxDrillthroughStatementExpression drillthrough && drillthrough.getSelect() instanceof MdxSelectStatementExpression select) {
            return new OlapDrillthroughInstr(MdxEntityCompiler.createRange(drillthrough), drillthrough.asMdx(),
                    drillthrough.getMaxRows() != null ? drillthrough.getMaxRows().value() : null, (OlapTopLevelSelectInstr) SELECT.compile(this, select));
        }
        if (mdx instanceof MdxTransactionStatementExpression transaction) {
            return TRANSACTION.compile(this, transaction);
        }
        if (mdx instanceof MdxUpdateCubeStatementExpression updateCube) {
            return UPDATE_CUBE.compile(this, updateCube);
        }
        if (mdx instanceof MdxCreateSetStatementExpression createSet) {
            return CREATE_SET.compile(this, createSet);
        }
        if (mdx instanceof MdxCreateCalcMemberStatementExpression createCalcMember) {
            return CREATE_CALC_MEMBER.compile(this, createCalcMember);
        }
        if (mdx instanceof MdxCreateCategoryMemberStatementExpression createCategoryMember) {
            return CREATE_CATEGORY_MEMBER.compile(this, createCategoryMember);
        }
        if (mdx instanceof MdxCreateFunctionStatementExpression createFunction) {
            // Compiled with inSelect false, then declared, so the statements compiled after it in
            // this context can call it; a name that already resolves makes declareFunction throw
            // DUPLICATED_FUNCTION.
            final OlapDeclaredFunction function = compileDeclaredFunction(createFunction.getFunction(), false);
            declareFunction(function);
            return new OlapCreateFunctionStatementInstr(MdxEntityCompiler.createRange(createFunction), createFunction.isSessionScoped(), function);
        }
        // Literals are tried only after every other kind of expression.
        OlapEntity literal = literalValue(mdx);
        if (literal != null) {
            return new OlapLiteralInstr(MdxEntityCompiler.createRange(mdx), literal);
        }
        // Anything not handled above is reported as an unknown function, with its MDX text.
        throw new OlapCompilationException(this, OlapErrorCode.CUBE_UNKNOWN_FUNCTION, mdx.asMdx());
    }

    /**
     * A statement of a script (SELECT, CREATE MEMBER, CREATE SET, ...).
     */
    public OlapStatementInstr<?> compileStatement(MdxStatementExpression statement) {
        OlapInstr instr = compile(statement);
        if (instr instanceof OlapStatementInstr<?> statementInstr) {
            return statementInstr;
        }
        // compile has already restored current, so it is set to the statement again to locate the
        // error and restored afterwards.
        MdxExpression previous = current;
        current = statement;
        try {
            throw new OlapCompilationException(this, OlapErrorCode.SELECT_EVAL_UNEXPECTED_ERROR, "not a statement : " + statement);
        } finally {
            current = previous;
        }
    }

    @Nullable
    private static OlapEntity literalValue(MdxExpression mdx) {
        if (mdx instanceof MdxLongLiteralExpression value) {
            return new OlapNumericEntity(value.value(), true);
        }
        if (mdx instanceof MdxDoubleLiteralExpression value) {
            return new OlapNumericEntity(value.value(), true);
        }
        if (mdx instanceof MdxStringLiteralExpression value) {
            return new OlapStringEntity(value.value());
        }
        if (mdx instanceof MdxTrueLiteralExpression) {
            return OlapBooleanEntity.TRUE;
        }
        if (mdx instanceof MdxFalseLiteralExpression) {
            return OlapBooleanEntity.FALSE;
        }
        if (mdx instanceof MdxNullLiteralExpression) {
            return OlapNullEntity.INSTANCE;
        }
        return null;
    }

    /**
     * Each slot matches the expression at the same index.
     */
    private OlapInstr[] compileAll(List<MdxExpression> exprs) {
        OlapInstr[] instrs = new OlapInstr[exprs.size()];
        for (int ii = 0; ii < instrs.length; ii++) {
            instrs[ii] = compile(exprs.get(ii));
        }
        return instrs;
    }

    /**
     * The arguments of CASE are the input (null for the searched form), each WHEN and its THEN,
     * then the ELSE if any.
     */
    private OlapInstr compileCase(MdxCaseExpression caseExpr) {
        List<OlapInstr> args = new ArrayList<>();
        // A null first argument marks the searched form, so WHEN and THEN keep the same positions
        // in both forms. With n WHENs there are 1 + 2n arguments, or 2 + 2n with ELSE: CASE x WHEN
        // 1 THEN 'a' ELSE 'b' END gives [x, 1, 'a', 'b'].
        args.add(caseExpr.getValue() != null ? compile(caseExpr.getValue()) : null);
        // Assumes getThens has one entry for every WHEN.
        for (int ii = 0; ii < caseExpr.getWhens().size(); ii++) {
            args.add(compile(caseExpr.getWhens().get(ii)));
            args.add(compile(caseExpr.getThens().get(ii)));
        }
        if (caseExpr.getElse() != null) {
            args.add(compile(caseExpr.getElse()));
        }
        return compileCall(caseExpr, "CASE", OlapFunctionCallInstr.Notation.OPERATOR, args.toArray(new OlapInstr[0]));
    }

    /**
     * An empty argument slot, as in Foo(a, , c), is compiled as null.
     */
    private OlapInstr compileFunctionCall(MdxFunctionCallExpression call) {
        List<OlapInstr> args = new ArrayList<>();
        for (MdxFunctionArgExpression arg : call.getArgs()) {
            // Null stays in the argument array, so the called function must handle null arguments.
            args.add(arg.isNoArg() ? null : compile(arg.getArg()));
        }
        // Maps the parser notation to the instruction notation by constant name; a name missing
        // from OlapFunctionCallInstr.Notation makes valueOf throw IllegalArgumentException.
        OlapFunctionCallInstr.Notation notation = OlapFunctionCallInstr.Notation.valueOf(call.getNotation().name());
        return compileCall(call, call.getName(), notation, args.toArray(new OlapInstr[0]));
    }

    private OlapInstr compileCall(MdxExpression mdx, String name, OlapFunctionCallInstr.Notation notation, OlapInstr[] args) {
        OlapFunction function = lookupFunction(name);
        if (function == null) {
            throw new OlapCompilationException(this, OlapErrorCode.CUBE_UNKNOWN_FUNCTION, name);
        }
        // Empty slots count: Foo(a, , c) is checked as 3 arguments.
        if (!function.getArgsInfo().acceptArgCount(args.length)) {
            throw new OlapCompilationException(this, OlapErrorCode.FUNCTION_UNEXPECTED_ARGUMENT_COUNT, name, args.length);
        }
        OlapInstrLocationRange range = MdxEntityCompiler.createRange(mdx);
        if (function instanceof OlapJavaFunction javaFunction) {
            // A Java function may supply its own instruction; null falls back to the generic call
            // below.
            OlapInstr instr = javaFunction.getFunction().asInstr(this, range, notation, args);
            if (instr != null) {
                return instr;
            }
        }
        return new OlapFunctionCallInstr(range, notation, function, args);
    }

    @Nullable
    private OlapFunction lookupFunction(String name) {
        // Schema functions when a schema is given, else the repository; declared functions are
        // tried only when that finds nothing, so they never override those functions.
        final OlapFunction function = schemaFunctions != null ? schemaFunctions.lookupFunction(name) : functionRepository.lookupFunction(name);
        return function != null ? function : declaredFunctions.get(name);
    }

    /**
     * FUNCTION name(args) AS body: a static function (its body is evaluated with the arguments only);
     * the parameters named in the body are the arguments of the call.
     */
    public OlapDeclaredFunction compileDeclaredFunction(MdxSelectFunction function, boolean inSelect) {
        final List<OlapDeclaredFunctionParameter> parameters = new ArrayList<>();
        final List<String> names = new ArrayList<>();
        for (int ii = 0; ii < function.getArgCount(); ii++) {
            names.add(function.getArgName(ii));
            // The type is kept as its token text, or null when the argument has none.
            parameters.add(new OlapDeclaredFunctionParameter(function.getArgName(ii), function.getArgType(ii) != null ? function.getArgType(ii).getLexeme() : null));
        }
        // Saved and restored, so the arguments are visible only while this body compiles, even
        // when compiling it throws.
        final List<String> previous = functionParameters;
        functionParameters = names;
        final OlapInstr body;
        try {
            // Nothing is declared here; a call to this function's own name in the body is resolved
            // now, before any declareFunction for it.
            body = compile(function.getBody());
        } finally {
            functionParameters = previous;
        }
        // The no-parameter class is used only when the function has zero arguments.
        return parameters.isEmpty()
                ? new OlapStaticNoParamDeclaredFunction(inSelect, function.getName(), parameters, body, null, false)
                : new OlapStaticWithParamDeclaredFunction(inSelect, function.getName(), parameters, body, null, false);
    }

    /**
     * Makes the function callable by the expressions compiled next.
     */
    public void declareFunction(OlapDeclaredFunction function) {
        // Checks the full lookup, so a name already resolving to a schema or repository function
        // is rejected too, not only an earlier declared one.
        if (lookupFunction(function.getName()) != null) {
            throw new OlapCompilationException(this, OlapErrorCode.DUPLICATED_FUNCTION, function.getName());
        }
        declaredFunctions.put(function.getName(), function);
    }

    public void undeclareFunction(String name) {
        // Affects declared functions only; removing a name that is not declared changes nothing.
        declaredFunctions.remove(name);
    }

    /**
     * A linear scan; the first case-insensitive match wins, and -1 means no parameter has that
     * name.
     */
    private static int indexOfIgnoreCase(List<String> names, String name) {
        for (int ii = 0; ii < names.size(); ii++) {
            if (names.get(ii).equalsIgnoreCase(name)) {
                return ii;
            }
        }
        return -1;
    }
}
