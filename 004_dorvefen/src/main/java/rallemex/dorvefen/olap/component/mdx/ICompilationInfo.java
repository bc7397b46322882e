package rallemex.dorvefen.olap.component.mdx;

import rallemex.dorvefen.olap.entity.result.OlapResStatementDataSetWrapper;
import rallemex.dorvefen.olap.eval.select.IExecuteStatementInstr;

import org.jetbrains.annotations.Nullable;

/**
 * A compiled MDX statement or script: either what to execute, or the result (e.g. an error)
 * already known once compiled.
 */
public interface ICompilationInfo {

	OlapEngineMdxHelper getHelper();

	/**
	 * Null when the result is already known at compilation, such as an error.
	 */
	@Nullable
	IExecuteStatementInstr getInstr();

	OlapResStatementDataSetWrapper getResultX();

	/**
	 * getResultX is called with no null check, so implementations must never return null.
	 */
	default boolean hasResult() {
		return getResultX().hasResult();
	}
}
