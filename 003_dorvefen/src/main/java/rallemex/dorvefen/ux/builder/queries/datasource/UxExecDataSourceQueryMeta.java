package rallemex.dorvefen.ux.builder.queries.datasource;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.ux.common.table.UxPropertyTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableCell;
import rallemex.dorvefen.ux.common.table.UxTableHeaders;
import rallemex.dorvefen.ux.common.table.UxTableReplyPayload;
import rallemex.dorvefen.ux.common.table.UxTableRow;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Executes a statement (given by the user) on a JDBC data source; the reply holds its first rows.
 */
@SuppressWarnings("unused")
public class UxExecDataSourceQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxExecDataSourceQueryMeta ExecDataSource = new UxExecDataSourceQueryMeta();

    protected UxExecDataSourceQueryMeta() {
        super(UxConsoleConstants.QueryName.ExecDataSource);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String dataSourceName = params.getExistingStringParameter("dataSource");
        String statement = params.getExistingStringParameter("statement");
        // Defaults to 100 when absent. The value goes to createStatement and also bounds the read
        // loop below.
        int maxRowCount = params.getIntegerParameter("maxRowCount", 100);
        // Works on a schema clone, so nothing is saved, whatever the statement is.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchemaClone(id, -1, (lock, schema) -> {
            IOlapBuilderDataSource dataSource = UxBuilderEntities.dataSource(lock, schema, dataSourceName);
            // Only JDBC data sources can run a statement; any other kind is answered with
            // PARAM_UNEXPECTED_VALUE before a connection is requested.
            if (!(dataSource instanceof rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource)) {
                return UxReply.error(context, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "dataSource", dataSourceName));
            }
            return UxRefreshDataSourceQueryMeta.withConnection(context, dataSource, connection_ -> {
                // The cast relies on the JDBC check above.
                OlapBuilderJdbcConnection connection = (OlapBuilderJdbcConnection) connection_;
                try {
                    // try-with-resources closes the statement, and below the result set, on every
                    // return path, including a SQLException.
                    try (PreparedStatement sql = connection.createStatement(statement, maxRowCount)) {
                        // execute() returns false when the first result is an update count or
                        // there is no result; the reply then carries getUpdateCount() (-1 when
                        // there is none).
                        if (!sql.execute()) {
                            return UxReply.actionSuccess(new UxActionPerformed(true, sql.getUpdateCount()));
                        }
                        try (ResultSet rs = sql.getResultSet()) {
                            ResultSetMetaData metaData = rs.getMetaData();
                            // JDBC numbers columns from 1 and the array from 0, hence cc + 1 here
                            // and in the row loop.
                            String[] columns = new String[metaData.getColumnCount()];
                            for (int cc = 0; cc < columns.length; cc++) {
                                // getColumnLabel returns an AS alias where one is given, so
                                // headers match what the statement names.
                                columns[cc] = metaData.getColumnLabel(cc + 1);
                            }
                            List<UxTableRow> rows = new ArrayList<>();
                            // The size test comes first, so once the limit is reached rs.next() is
                            // not called again. With maxRowCount 100 and 250 result rows, 100 rows
                            // are returned; with 0 or a negative value, only the headers are
                            // returned.
                            while (rows.size() < maxRowCount && rs.next()) {
                                List<UxTableCell> cells = new ArrayList<>();
                                for (int cc = 0; cc < columns.length; cc++) {
                                    Object value = rs.getObject(cc + 1);
                                    // SQL NULL stays a null cell instead of becoming the text
                                    // "null".
                                    cells.add(new UxTableCell(value != null ? value.toString() : null));
                                }
                                rows.add(new UxTableRow(cells));
                            }
                            return UxReply.success(new UxTableReplyPayload(UxTable.create(null, UxTableHeaders.createRaw(columns), rows), null));
                        }
                    }
                } catch (SQLException ex) {
                    // A SQL failure becomes an error reply carrying the driver's message instead
                    // of propagating out of the query.
                    return UxReply.error(context, CdError.create(UxErrorCode.ERROR_UNEXPECTED, ex.getMessage()));
                }
            });
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, ExecDataSource, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()), new UxField(babylon, "statement", new UxFieldMeta(UxFieldTypes.TEXT, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
