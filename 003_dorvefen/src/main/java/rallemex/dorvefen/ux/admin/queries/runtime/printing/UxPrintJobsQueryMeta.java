package rallemex.dorvefen.ux.admin.queries.runtime.printing;

import rallemex.dorvefen.ux.admin.queries.runtime.UxRuntimeQueryMeta;
import rallemex.dorvefen.ux.console.UxConsoleConstants;

/**
 * Meta of the PrintJobs query.
 */
public class UxPrintJobsQueryMeta extends UxRuntimeQueryMeta {

	public static final UxPrintJobsQueryMeta PrintJobs = new UxPrintJobsQueryMeta();

	private UxPrintJobsQueryMeta() {
		super(UxConsoleConstants.QueryName.PrintJobs);
	}
}
