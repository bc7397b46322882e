/*
 * Returns the report state held on a print-servlet HTTP session as text, in a table with one TEXT
 * column and one row. doExecute gets the HTTP session from the request's session context. It asks
 * for the state only when that session is a DorveFenPrintServletHttpSession. The state object is
 * turned into a string with getAsString. When there is no print session, or the session has no
 * state, the single cell holds an empty string. The query needs only read access.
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
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintState;

import javax.servlet.http.HttpSession;

public class GviFetchReportStateQuery extends GviAbstractReportQuery {

    //-------------------------------------------------------------
    // Constructors
    //-------------------------------------------------------------

    public GviFetchReportStateQuery(DataSourceParameters dsParameters, String uuid) {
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
        // Reading the report state changes nothing, so plain read access is enough.
        assertReadAccess(permissions);
    }

    //-------------------------------------------------------------
    // Internals
    //-------------------------------------------------------------

    @Override
    protected GviResponse doExecute(GviQueryContext queryContext) throws OlapDocsErrorException, TypeMismatchException {

        if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {

            OlapLoggers.DOC_REPOSITORY.debug("[docs] fetching report state");
        }

        // Remains null for non-print sessions and for print sessions without a stored state. Both
        // cases end up as an empty cell.
        DorveFenPrintState reportState = null;

        DorveFenServerSessionContext sessionContext = queryContext.getDorveFenServerRequestContext()
                .getSessionContext();

        HttpSession session = sessionContext.getHttpSession();

        // Only the print-servlet session type exposes getReportState. Checking the type before
        // casting keeps other sessions from raising a ClassCastException.
        if (session instanceof DorveFenPrintServletHttpSession) {

            reportState = ((DorveFenPrintServletHttpSession) session).getReportState();

            // The branches only log whether a state was found; the state object itself is not
            // changed here.
            if (reportState == null) {

                if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {

                    OlapLoggers.DOC_REPOSITORY.debug("[docs] fetching report state: " + "none");
                }
            }
            else {

                if (OlapLoggers.DOC_REPOSITORY.isDebugEnabled()) {

                    OlapLoggers.DOC_REPOSITORY.debug("[docs] fetching report state: " + "ok");
                }
            }
        }

        final DataTable table = new DataTable();

        // The column id "report-state" and its label are constant, so a client always receives the
        // same single TEXT column.
        table.addColumn(new ColumnDescription("report-state", ValueType.TEXT, "Report State"));

        final TableRow row = new TableRow();

        // getAsString is called only on a non-null state, so a missing state gives "" and no
        // NullPointerException. The row always has exactly one cell.
        row.addCell(reportState == null ? "" : reportState.getAsString());

        table.addRow(row);

        // The one-row table is returned with the query context and the base query's data-source
        // parameters.
        return new GviDataTableResponse(queryContext, dsParameters, table);
    }


    //-------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------

    public static final String TYPE_NAME = "GVI Fetch Report State";
}
