package rallemex.dorvefen.olap.component.mdx;

import rallemex.common.exception.ICdException;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.mdx.parser.MdxParser;
import rallemex.dorvefen.mdx.parser.MdxParsingContext;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;
import rallemex.dorvefen.olap.compiler.OlapCompilationContext;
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
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.olap.schema.OlapSchemaFunctionRepositorySnapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
		return requestContext.getOlapEngineComponent().getAuthorizedSchemaFunctionRepositorySnapshot(requestContext.asRuntimeContext(),
				requestContext.getApplicationPermissions(), requestContext.getSchemasPermissions(), schema);
	}

	private MdxParsingContext createParsingContext(OlapSchemaFunctionRepositorySnapshot schemaFunctions) {
		return new MdxParsingContext(getProperties(), requestContext.getOlapEngineComponent().getFunctionRepository(), schemaFunctions, Collections.emptySet());
	}

	private OlapCompilationContext createCompilationContext(OlapSchemaFunctionRepositorySnapshot schemaFunctions) {
		final OlapEngineComponent engine = requestContext.getOlapEngineComponent();
		return new OlapCompilationContext(CdXmlaCaller.Generic, schemaFunctions.getRepository(), getProperties(), engine.getClassRepository(),
				engine.getFunctionRepository(), engine.getModuleMethodsRepository());
	}

	// ---- compilation -----------------------------------------------------------------------------

	public OlapEngineMdxStatementCompilationInfo compileMdxStatement(String schema, String mdx, String mdxHash) {
		final OlapSchemaFunctionRepositorySnapshot schemaFunctions = getSchemaFunctions(schema);
		try {
			final MdxStatementExpression statement = MdxParser.parseStatement(createParsingContext(schemaFunctions), mdx, mdxHash);
			final OlapStatementInstr<?> instr = (OlapStatementInstr<?>) createCompilationContext(schemaFunctions).compile(statement);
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
			final List<MdxStatementExpression> statements = MdxParser.parseStatements(createParsingContext(schemaFunctions), mdx, mdxHash);
			final OlapCompilationContext compilationContext = createCompilationContext(schemaFunctions);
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

	// ---- execution -------------------------------------------------------------------------------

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
	 * Every statement is executed, the ones following an error as well.
	 */
	public OlapResScriptDataSet executeMdxScript(OlapEngineMdxScriptExecutionInfo executionInfo, OlapSchema schema) {
		final OlapResScriptRegularDataSet result = new OlapResScriptRegularDataSet(executionInfo.getName(), schema.getName());
		for (OlapStatementInstr<?> statement : executionInfo.getScriptInstr().getStatements()) {
			result.addStatementResult(execute(statement, executionInfo.getMdx(), schema));
		}
		return result;
	}
}
