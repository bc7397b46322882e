package rallemex.dorvefen.olap.component.mdx;

import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSet;
import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSetWrapper;
import rallemex.dorvefen.olap.eval.select.OlapStatementInstr;

import org.jetbrains.annotations.Nullable;

/**
 * A compiled MDX statement: the statement to execute, or the error of its compilation.
 */
public class OlapEngineMdxStatementCompilationInfo implements ICompilationInfo {

	private final OlapEngineMdxHelper helper;
	private final String schema;
	private final String mdx;
	private final String mdxHash;
	@Nullable
	private final OlapStatementInstr<?> statementInstr;
	@Nullable
	private final OlapResStatementDataSet<?> result;

	/**
	 * Nothing here checks that exactly one of statementInstr and result is set. A non-null
	 * getResult() is what marks a failure.
	 */
	public OlapEngineMdxStatementCompilationInfo(OlapEngineMdxHelper helper, String schema, String mdx, String mdxHash,
															  @Nullable OlapStatementInstr<?> statementInstr, @Nullable OlapResStatementDataSet<?> result) {
		this.helper = helper;
		this.schema = schema;
		this.mdx = mdx;
		this.mdxHash = mdxHash;
		this.statementInstr = statementInstr;
		this.result = result;
	}

	@Override
	public OlapEngineMdxHelper getHelper() {
		return helper;
	}

	public String getSchema() {
		return schema;
	}

	public String getMdx() {
		return mdx;
	}

	public String getMdxHash() {
		return mdxHash;
	}

	@Nullable
	public OlapStatementInstr<?> getStatementInstr() {
		return statementInstr;
	}

	@Override
	@Nullable
	public OlapStatementInstr<?> getInstr() {
		return statementInstr;
	}

	/**
	 * Not null when the compilation failed.
	 */
	@Nullable
	public OlapResStatementDataSet getResult() {
		return result;
	}

	@Override
	public OlapResStatementDataSetWrapper getResultX() {
		// The wrapper is built even when result is null.
		return new OlapResStatementDataSetWrapper(result);
	}
}
