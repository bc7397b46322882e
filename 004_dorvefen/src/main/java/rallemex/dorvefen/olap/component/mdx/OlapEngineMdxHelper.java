package rallemex.dorvefen.olap.component.mdx;

import rallemex.common.exception.ICdException;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.common.mdx.scanner.exception.CdMdxScannerException;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.exception.OlapErrorLocation;
import rallemex.dorvefen.mdx.parser.MdxParser;
import rallemex.dorvefen.mdx.parser.ast.MdxEntity;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.authorization.MdxAuthorizationCurrent;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.set.OlapTupleSet;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.function.mdx.OlapDeclaredFunction;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapFlatAuthorizationExpressionEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapMdxStatementWithCubeSelectExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapPerspectiveExpressionEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapSchemaExpressionEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapEvaluationContext;
import rallemex.dorvefen.olap.eval.select.context.OlapExpressionEvaluationContext;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.model.def.IOlapBuilderPerspectiveDef;
import rallemex.dorvefen.mdx.parser.MdxParsingContext;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCalcMemberProperties;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
import rallemex.dorvefen.olap.compiler.ast.select.MdxCreateXyzExpressionPropertiesCompilerHelper;
import rallemex.dorvefen.olap.entity.properties.cell.OlapCellProperties;
import rallemex.dorvefen.olap.compiler.ast.MdxEntityCompiler;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.result.OlapResErrorMdxStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptErrorDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptRegularDataSet;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepositorySnapshot;
import rallemex.dorvefen.pub.tenant.OlapTenant;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Compiles MDX statements and scripts for a request (with the functions of the schema the request
 * may see), then executes them against the loaded schema. A compilation error is kept as the
 * result of the compilation; an execution error as the result of the statement.
 */
public class OlapEngineMdxHelper {

	private final OlapEngineRequestContext requestContext;
	@Nullable
	private final OlapInstrExecListener instrExecListener;
	@Nullable
	private final List<OlapProperty> properties;

	private OlapEngineMdxHelper(OlapEngineRequestContext requestContext, @Nullable OlapInstrExecListener instrExecListener, @Nullable List<OlapProperty> properties) {
		this.requestContext = requestContext;
		this.instrExecListener = instrExecListener;
		this.properties = properties;
	}

	public static OlapEngineMdxHelper create(OlapEngineRequestContext requestContext) {
		return new OlapEngineMdxHelper(requestContext, null, null);
	}

	public static OlapEngineMdxHelper create(OlapEngineRequestContext requestContext, @Nullable OlapInstrExecListener instrExecListener, @Nullable List<OlapProperty> properties) {
		return new OlapEngineMdxHelper(requestContext, instrExecListener, properties);
	}

	@Nullable
	public OlapInstrExecListener getInstrExecListener() {
		return instrExecListener;
	}

	private OlapProperties getProperties() {
		return requestContext.getOlapEngineProperties().override(properties);
	}

	private OlapSchemaFunctionRepositorySnapshot getSchemaFunctions(String schema) {
		// the schema a load is building has its own functions, not those of the one still loaded
		final OlapBuilderContext builderContext = requestContext.getBuilderContext();
		if (builderContext != null && builderContext.getSchema().getName().equals(schema)) {
			return builderContext.getSchema().getFunctionRepositorySnapshot();
		}
		return requestContext.getOlapEngineComponent().getAuthorizedSchemaFunctionRepositorySnapshot(requestContext.asRuntimeContext(),
				requestContext.getApplicationPermissions(), requestContext.getSchemasPermissions(), schema);
	}

	private MdxParsingContext createParsingContext(OlapSchemaFunctionRepositorySnapshot schemaFunctions) {
		// the names of the functions the script declares (WITH/CREATE FUNCTION), recorded while parsing
		return new MdxParsingContext(getProperties(), requestContext.getOlapEngineComponent().getFunctionRepository(), schemaFunctions, new HashSet<>());
	}

	private OlapCompilationContext createCompilationContext(OlapSchemaFunctionRepositorySnapshot schemaFunctions) {
		final OlapEngineComponent engine = requestContext.getOlapEngineComponent();
		return new OlapCompilationContext(CdXmlaCaller.Generic, schemaFunctions.getRepository(), getProperties(), engine.getClassRepository(),
				engine.getFunctionRepository(), engine.getModuleMethodsRepository());
	}

	/**
	 * The functions the session created for the schema (CREATE SESSION FUNCTION) are declared to
	 * the statements and scripts of its requests.
	 */
	private void declareSessionFunctions(String schema, MdxParsingContext parsingContext, OlapCompilationContext compilationContext) {
		for (OlapDeclaredFunction function : requestContext.getSessionContext().getDeclaredFunctions(schema)) {
			parsingContext.addDeclaredFunction(function.getName());
			compilationContext.declareFunction(function);
		}
	}

	// compilation

	public OlapEngineMdxStatementCompilationInfo compileMdxStatement(String schema, String mdx, String mdxHash) {
		final OlapSchemaFunctionRepositorySnapshot schemaFunctions = getSchemaFunctions(schema);
		try {
			final MdxParsingContext parsingContext = createParsingContext(schemaFunctions);
			final OlapCompilationContext compilationContext = createCompilationContext(schemaFunctions);
			declareSessionFunctions(schema, parsingContext, compilationContext);
			final MdxStatementExpression statement = MdxParser.parseStatement(parsingContext, mdx, mdxHash);
			final OlapStatementInstr<?> instr = (OlapStatementInstr<?>) compilationContext.compile(statement);
			return new OlapEngineMdxStatementCompilationInfo(this, schema, mdx, mdxHash, instr, null);
		} catch (CdMdxException ex) {
			return new OlapEngineMdxStatementCompilationInfo(this, schema, mdx, mdxHash, null, new OlapResErrorMdxStatementDataSet(schema, mdx, ex));
		} catch (RuntimeException ex) {
			if (ex instanceof ICdException error) {
				return new OlapEngineMdxStatementCompilationInfo(this, schema, mdx, mdxHash, null, new OlapResErrorMdxStatementDataSet(schema, mdx, error));
			}
			throw ex;
		}
	}

	/**
	 * The initial selection of the axes is applied to the result by the caller, the statement is
	 * compiled as it is.
	 */
	public OlapEngineMdxStatementCompilationInfo compileMdxStatement(String schema, String mdx, String mdxHash, @Nullable String[] initialSelection) {
		return compileMdxStatement(schema, mdx, mdxHash);
	}

	public OlapEngineMdxScriptCompilationInfo compileMdxScript(String schema, String name, String mdx, String mdxHash) {
		final OlapSchemaFunctionRepositorySnapshot schemaFunctions = getSchemaFunctions(schema);
		try {
			final MdxParsingContext parsingContext = createParsingContext(schemaFunctions);
			final OlapCompilationContext compilationContext = createCompilationContext(schemaFunctions);
			declareSessionFunctions(schema, parsingContext, compilationContext);
			final List<MdxStatementExpression> statements = MdxParser.parseStatements(parsingContext, mdx, mdxHash);
			final List<OlapStatementInstr> instrs = new ArrayList<>();
			for (MdxStatementExpression statement : statements) {
				instrs.add((OlapStatementInstr) compilationContext.compile(statement));
			}
			final OlapScriptInstr scriptInstr = new OlapScriptInstr(statements.isEmpty() ? null : MdxEntityCompiler.createRange(statements.get(0)), instrs);
			return new OlapEngineMdxScriptCompilationInfo(this, schema, name, mdx, mdxHash, scriptInstr, null);
		} catch (CdMdxException ex) {
			return new OlapEngineMdxScriptCompilationInfo(this, schema, name, mdx, mdxHash, null, new OlapResScriptErrorDataSet(name, schema, ex));
		} catch (RuntimeException ex) {
			if (ex instanceof ICdException error) {
				return new OlapEngineMdxScriptCompilationInfo(this, schema, name, mdx, mdxHash, null, new OlapResScriptErrorDataSet(name, schema, error));
			}
			throw ex;
		}
	}

	// execution

	private OlapResStatementDataSet execute(OlapStatementInstr<?> instr, String mdx, OlapSchema schema) {
		try {
			final OlapEntity result = instr.execute(requestContext, properties, instrExecListener, schema, false);
			return (OlapResStatementDataSet) result;
		} catch (RuntimeException ex) {
			if (ex instanceof ICdException error) {
				return new OlapResErrorMdxStatementDataSet(schema.getName(), mdx, error);
			}
			throw ex;
		}
	}

	public OlapResStatementDataSet executeMdxStatement(OlapEngineMdxStatementCompilationInfo compilationInfo, OlapSchema schema) {
		final OlapResStatementDataSet result = compilationInfo.getResult();
		if (result != null) {
			return result;
		}
		return execute(compilationInfo.getStatementInstr(), compilationInfo.getMdx(), schema);
	}

	/**
	 * Executes a statement whose result the caller keeps in the result cache under cachedMdxHash;
	 * the statement is told to the MDX audit listeners, with the report it comes from.
	 */
	public OlapResStatementDataSet executeMdxStatement(OlapEngineMdxStatementCompilationInfo compilationInfo, String cachedMdxHash, OlapSchema schema, @Nullable String reportPath) {
		final long startMS = System.currentTimeMillis();
		final OlapResStatementDataSet result = executeMdxStatement(compilationInfo, schema);
		final OlapMdxAuditManager audit = requestContext.getOlapEngineComponent().getMdxAuditManager();
		if (result.isMdxAudit() && audit.hasListeners()) {
			final OlapTenant tenant = requestContext.getUserTenant();
			audit.onMdxExecuted(requestContext.getUserName(), tenant != null ? tenant.getName() : null, schema.getName(), result.getCubeNameForMdxAudit(),
					compilationInfo.getMdx(), reportPath, System.currentTimeMillis() - startMS);
		}
		return result;
	}

	/**
	 * The UX shows the result of each statement of the script.
	 */
	public OlapResScriptDataSet executeMdxScriptUX(OlapEngineMdxScriptExecutionInfo executionInfo, OlapSchema schema) {
		return executeMdxScript(executionInfo, schema);
	}

	/**
	 * Every statement is executed, the ones following an error as well.
	 */
	public OlapResScriptDataSet executeMdxScript(OlapEngineMdxScriptExecutionInfo executionInfo, OlapSchema schema) {
		final OlapResScriptRegularDataSet result = new OlapResScriptRegularDataSet(executionInfo.getName(), schema.getName());
		for (OlapStatementInstr<?> statement : executionInfo.getScriptInstr().getStatements()) {
			result.addStatementResult(execute(statement, executionInfo.getMdx(), schema));
		}
		return result;
	}

	/**
	 * A schema build runs its script in two parts (see OlapEngineMdxScriptExecutionInfo.asBuilderPhaseI):
	 * phaseI before the facts are loaded, the rest once they are. Every statement is executed.
	 */
	public OlapResScriptDataSet executeMdxScriptForBuilder(OlapEngineMdxScriptExecutionInfo executionInfo, OlapSchema schema, boolean phaseI) {
		OlapLoggers.BUILDER.info("[script] schema [" + schema.getName() + "] script [" + executionInfo.getName() + "] phase " + (phaseI ? "I" : "II")
				+ " : " + executionInfo.getScriptInstr().getStatements().size() + " statement(s)");
		return executeMdxScript(executionInfo, schema);
	}

	// expressions

	public MdxEntity parseMdxValueExpression(OlapSchema schema, String mdx, String mdxHash) throws CdMdxScannerException, MdxParserException {
		return MdxParser.parseExpression(createParsingContext(schema.getFunctionRepositorySnapshot()), mdx, mdxHash);
	}

	/**
	 * The cube of the name visible to the request; without name, the only cube of the schema.
	 */
	private OlapCube lookupCube(OlapSchema schema, @Nullable String cubeName) {
		final OlapCube cube = schema.lookupCubeByNameEx(requestContext.getSchemaPermissions(schema), requestContext.getNameContext(), cubeName);
		if (cube == null) {
			throw new OlapEvaluationException((OlapErrorLocation) null, OlapErrorCode.CUBE_UNKNOWN, cubeName);
		}
		return cube;
	}

	/**
	 * Evaluates the expression (a static evaluation, outside any query) in the cube.
	 */
	public OlapEntity executeMdxValueExpression(OlapSchema schema, @Nullable String cubeName, String mdx, String mdxHash)
			throws CdMdxScannerException, MdxParserException {
		return executeMdxValueExpression(schema, cubeName, mdx, mdxHash, true);
	}

	/**
	 * The entities of the expression are resolved, no cell value is computed.
	 */
	public OlapEntity executeMdxValueExpressionWithNoEval(OlapSchema schema, @Nullable String cubeName, String mdx, String mdxHash)
			throws CdMdxScannerException, MdxParserException {
		return executeMdxValueExpression(schema, cubeName, mdx, mdxHash, false);
	}

	private OlapEntity executeMdxValueExpression(OlapSchema schema, @Nullable String cubeName, String mdx, String mdxHash, boolean withEval)
			throws CdMdxScannerException, MdxParserException {
		final MdxExpression expression = MdxParser.parseExpression(createParsingContext(schema.getFunctionRepositorySnapshot()), mdx, mdxHash);
		final OlapMdxStatementWithCubeSelectExecutionContext scontext = new OlapMdxStatementWithCubeSelectExecutionContext(requestContext, getProperties(),
				null, instrExecListener, schema, lookupCube(schema, cubeName), withEval);
		try {
			final OlapEvaluationContext eContext = scontext.getCube().isFactless() ? new OlapSchemaExpressionEvaluationContext(scontext) : new CubeExpressionEvaluationContext(scontext);
			final OlapInstr instr = createCompilationContext(schema.getFunctionRepositorySnapshot()).compile(expression);
			final GFContext gContext = eContext.createGFContext();
			return instr.prepare(gContext).eval(gContext, false);
		} finally {
			scontext.onStatementDone();
		}
	}

	/**
	 * Evaluates an expression of a role definition (flat authorizations) in the cube, with the sets
	 * and functions declared by the role and its current hierarchy.
	 */
	public OlapEntity executeFlatAuthorizationExpression(OlapSchema schema, OlapCube cube, Map<String, OlapTupleSet> sets,
																		  Map<String, OlapDeclaredFunction> functions, @Nullable MdxAuthorizationCurrent current,
																		  MdxExpression expression) {
		final OlapMdxStatementWithCubeSelectExecutionContext scontext = new OlapMdxStatementWithCubeSelectExecutionContext(requestContext, getProperties(),
				null, instrExecListener, schema, cube, true);
		try {
			final OlapFlatAuthorizationExpressionEvaluationContext eContext = new OlapFlatAuthorizationExpressionEvaluationContext(scontext, sets, functions, current);
			final OlapInstr instr = createCompilationContext(schema.getFunctionRepositorySnapshot()).compile(expression);
			final GFContext gContext = eContext.createGFContext();
			return instr.prepare(gContext).eval(gContext, false);
		} finally {
			scontext.onStatementDone();
		}
	}

	/**
	 * Evaluates an expression of a perspective definition in the cube, with the permissions of the
	 * request left unrestricted by any perspective.
	 */
	public OlapEntity executePerspectiveExpression(OlapSchema schema, OlapCube cube, IOlapBuilderPerspectiveDef perspective, String mdx, String mdxHash)
			throws CdMdxScannerException, MdxParserException {
		final MdxExpression expression = MdxParser.parseExpression(createParsingContext(schema.getFunctionRepositorySnapshot()), mdx, mdxHash);
		final OlapMdxStatementWithCubeSelectExecutionContext scontext = new OlapMdxStatementWithCubeSelectExecutionContext(requestContext, getProperties(),
				null, instrExecListener, schema, cube, true);
		try {
			final OlapPerspectiveExpressionEvaluationContext eContext = new OlapPerspectiveExpressionEvaluationContext(scontext, perspective);
			final OlapInstr instr = createCompilationContext(schema.getFunctionRepositorySnapshot()).compile(expression);
			final GFContext gContext = eContext.createGFContext();
			return instr.prepare(gContext).eval(gContext, false);
		} finally {
			scontext.onStatementDone();
		}
	}

	/**
	 * The cell properties (the same as the ones of a calculated member) of a measure of the schema.
	 */
	public OlapCellProperties createMeasureCellPropertiesForBuilder(OlapSchema schema, String measureName, String cellProperties) throws CdMdxException {
		final OlapSchemaFunctionRepositorySnapshot schemaFunctions = schema.getFunctionRepositorySnapshot();
		final MdxSelectCalcMemberProperties properties = MdxParser.parseCalcMemberProperties(createParsingContext(schemaFunctions), cellProperties, measureName);
		return MdxCreateXyzExpressionPropertiesCompilerHelper.compileProperties(createCompilationContext(schemaFunctions), measureName, properties);
	}

	/**
	 * A static expression in a cube with facts (OlapSchemaExpressionEvaluationContext takes the factless cube only).
	 */
	private static final class CubeExpressionEvaluationContext extends OlapExpressionEvaluationContext {
		private final OlapCube cube;

		CubeExpressionEvaluationContext(OlapMdxStatementWithCubeSelectExecutionContext scontext) {
			super(scontext);
			this.cube = scontext.getCube();
		}

		@Override
		public String getUsage() {
			return "cube-expression";
		}

		@Override
		public OlapCube getCube() {
			return cube;
		}
	}
}
