/*
 * Answers a report-patches request by reading the patch text kept on the current HTTP session and
 * returning it as a table with one TEXT column and one row. doExecute reaches the session through
 * the request's session context. It reads patches only when that session is a
 * DorveFenPrintServletHttpSession. Any other session, or a print session with no patches, produces
 * a row whose cell is the empty string. The query requires read access through assertReadAccess.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintServletHttpSession;

import javax.servlet.http.HttpSession;

public class GviFetchReportPatchesQuery extends GviAbstractReportQuery {

    //-------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------

    public GviFetchReportPatchesQuery(DataSourceParameters dsParameters, String uuid) {
        super(dsParameters, uuid);
    }

    //-------------------------------------------------------------
    // User Friendly Name
    //-------------------------------------------------------------

    @Override
    public String getUserFriendlyTypeName() {
        return TYPE_NAME;
    }

    //-------------------------------------------------------------
    // Permissions
    //-------------------------------------------------------------

    @Override
    protected void assertAccessRights(OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
        // Fetching patches only reads session state, so this query checks plain read access and
        // makes no gizmo-specific check.
        assertReadAccess(permissions);
    }

    //-------------------------------------------------------------
    // Internals
    //-------------------------------------------------------------

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {

        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {

            OlapLoggers.DOC_REPOSITORY.debug("[docs] fetching report patches");
        }

        // Stays null unless the session is a print session that holds patches. The null is turned
        // into an empty cell further down, so the table is never left without its value.
        String reportPatches = null;

        DorveFenServerSessionContext sessionContext = queryContext.getDorveFenServerRequestContext()
                .getSessionContext();

        HttpSession session = sessionContext.getHttpSession();

        // An ordinary servlet session carries no patches. The instanceof test skips it and leaves
        // reportPatches null, so the cast below cannot fail.
        if (session instanceof DorveFenPrintServletHttpSession) {

            reportPatches = ((DorveFenPrintServletHttpSession) session).getReportPatches();

            // The two branches differ only in what they log. The value read from the session is
            // used unchanged either way.
            if (reportPatches == null) {

                if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {

                    OlapLoggers.DOC_REPOSITORY.debug("[docs] fetching report patches: " + "none");
                }
            }
            else {

                if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {

                    OlapLoggers.DOC_REPOSITORY.debug("[docs] fetching report patches: " + "ok");
                }
            }
        }

        final DataTable table = new DataTable();

        // The column id "report-patches" and its label are fixed, so every response has the same
        // single TEXT column whether or not patches were found.
        table.addColumn(new ColumnDescription("report-patches", ValueType.TEXT, "Report Patches"));

        final TableRow row = new TableRow();

        // Null becomes "", so the row always holds exactly one cell. For example, a non-print
        // session gives a one-row table whose only cell is an empty string.
        row.addCell(reportPatches == null ? "" : reportPatches);

        table.addRow(row);

        // The table is wrapped with the query context and the data-source parameters kept by the
        // base query.
        return new GviDataTableResponse(queryContext, dsParameters, table);
    }


    //-------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------

    public static final String TYPE_NAME = "GVI Fetch Report Patches";
}
