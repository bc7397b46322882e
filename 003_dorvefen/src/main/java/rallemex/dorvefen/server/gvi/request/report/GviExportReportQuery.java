/*
 * Turns a report string sent by the client into a downloadable export response and works out the
 * file name. It derives from GviQuery directly, reports no schema and no schema write, and
 * overrides execute itself. The report content is passed through without being parsed.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.server.gvi.request.common.GviExportReportResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import org.jetbrains.annotations.Nullable;

public class GviExportReportQuery extends GviQuery {		
	@Nullable			
	private final String reportName;
	private final String report;
	
	public GviExportReportQuery(DataSourceParameters dsParams, String uuid, @Nullable String reportName, String report) {
		super(dsParams, uuid);
		this.reportName = reportName;
		this.report = report;
	}

	@Override
	@Nullable
	public String getSchema() {
		// No schema is tied to this request, because the report content comes in with it.
		return null;
	}

	@Override
	public boolean isSchemaWrite() {
		return false;
	}

	@Override
	public String getUserFriendlyTypeName() {
		return "GVI Report Name";
	}
	
    @Override
    public GviResponse execute(GviQueryContext queryContext) {
    	// If CdStringUtils.isEmpty reports the name as empty, a fixed default name is used;
    	// otherwise the extension is appended, so "sales" becomes "sales.icc-report".
    	String filename = CdStringUtils.isEmpty(reportName) ? "ic3-report.icc-report" : reportName + ".icc-report";
    	return new GviExportReportResponse(getDataSourceParameters(), filename, report);
    }

}
