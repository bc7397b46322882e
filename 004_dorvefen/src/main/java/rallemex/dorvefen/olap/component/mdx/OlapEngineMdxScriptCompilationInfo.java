package rallemex.dorvefen.olap.component.mdx;

import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSetWrapper;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptDataSet;
import rallemex.dorvefen.olap.eval.script.OlapScriptInstr;
import rallemex.dorvefen.olap.eval.select.IExecuteStatementInstr;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import org.jetbrains.annotations.Nullable;

/**
 * A compiled MDX script: its statements to execute, or the error of its compilation.
 */
public class OlapEngineMdxScriptCompilationInfo implements ICompilationInfo {

	private final OlapEngineMdxHelper helper;
	private final String schema;
	private final String name;
	private final String mdx;
	private final String mdxHash;
	@Nullable
	private final OlapScriptInstr scriptInstr;
	@Nullable
	private final OlapResScriptDataSet result;

	public OlapEngineMdxScriptCompilationInfo(OlapEngineMdxHelper helper, String schema, String name, String mdx, String mdxHash,
															@Nullable OlapScriptInstr scriptInstr, @Nullable OlapResScriptDataSet result) {
		this.helper = helper;
		this.schema = schema;
		this.name = name;
		this.mdx = mdx;
		this.mdxHash = mdxHash;
		this.scriptInstr = scriptInstr;
		this.result = result;
	}

	@Override
	public OlapEngineMdxHelper getHelper() {
		return helper;
	}

	public String getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	@Nullable
	public OlapScriptInstr getScriptInstr() {
		return scriptInstr;
	}

	/**
	 * The lock of the script is the one of its statements.
	 */
	@Override
	@Nullable
	public IExecuteStatementInstr getInstr() {
		if (scriptInstr == null) {
			return null;
		}
		// The wrapper exposes only the script's lock mode, and result caching is always off for a
		// script.
		return new IExecuteStatementInstr() {
			@Override
			public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
				return scriptInstr.getSchemaAccessLockMode();
			}

			@Override
			public boolean isResultCacheEnabled() {
				return false;
			}
		};
	}

	/**
	 * Not null when the compilation failed.
	 */
	@Nullable
	public OlapResScriptDataSet getResult() {
		return result;
	}

	@Override
	public OlapResStatementDataSetWrapper getResultX() {
		// The wrapper is built even when result is null.
		return new OlapResStatementDataSetWrapper(result);
	}

	public OlapEngineMdxScriptExecutionInfo asExecutionInfo() {
		if (scriptInstr == null) {
			// A failed compilation has no instructions to run, so asking to execute it is an
			// internal error.
			throw new RuntimeException("internal error: script [" + name + "] not compiled");
		}
		return new OlapEngineMdxScriptExecutionInfo(schema, name, mdx, scriptInstr);
	}

	/**
	 * The script of a single statement, as a statement.
	 */
	public OlapEngineMdxStatementCompilationInfo toStatementCompilationInfo() {
		// A null script is rejected here as well as a script of zero or several statements.
		if (scriptInstr == null || scriptInstr.getStatements().size() != 1) {
			throw new RuntimeException("internal error: script [" + name + "] is not a single statement");
		}
		// No error result is passed on, because only a compiled script gets this far.
		return new OlapEngineMdxStatementCompilationInfo(helper, schema, mdx, mdxHash, scriptInstr.getStatements().get(0), null);
	}
}
