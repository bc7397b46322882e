/*
 * Holds the outcome of one statement: either an error or a data set, stored as Object. The public
 * constructors limit the data set to a materialized, drillthrough or info tidy table. The
 * no-argument constructor leaves both fields null.
 */
package rallemex.dorvefen.ux.mdx.queries.tidyExecute.result;

import rallemex.dorvefen.olap.entity.result.tidy.debug.OlapResTidyMaterializedTable;
import rallemex.dorvefen.tidytable.drillthrough.MdxDrillthroughTidyTable;
import rallemex.dorvefen.tidytable.info.MdxInfoTidyTable;
import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

public class UxTidyExecuteMdxResult implements UxSerializable {
	@Nullable
	private final UxTidyExecuteMdxError error;
	@Nullable
	private final Object dataSet;

	public UxTidyExecuteMdxResult() {
		this(null, null);
	}

	public UxTidyExecuteMdxResult(@Nullable UxTidyExecuteMdxError error) {
		this(error, null);
	}

	public UxTidyExecuteMdxResult(OlapResTidyMaterializedTable dataSet) {
		this(null, dataSet);
	}

	public UxTidyExecuteMdxResult(MdxDrillthroughTidyTable dataSet) {
		this(null, dataSet);
	}

	public UxTidyExecuteMdxResult(MdxInfoTidyTable dataSet) {
		this(null, dataSet);
	}

	private UxTidyExecuteMdxResult(@Nullable UxTidyExecuteMdxError error, @Nullable Object dataSet) {
		this.error=error;
		this.dataSet=dataSet;
	}

	/**
	 * True only when an error was set; a result with neither an error nor a data set counts as not
	 * on error.
	 */
	public boolean isMdxOnError() {
		return this.error!=null;
	}
}
