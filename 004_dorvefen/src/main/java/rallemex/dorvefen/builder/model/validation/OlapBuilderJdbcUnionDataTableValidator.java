/*
 * Validates JDBC union data tables. A union table with empty partitions SQL is rejected before any
 * parent check runs. Existence is judged by listing database metadata rows for the table name and
 * accepting exactly one row.
 */
package rallemex.dorvefen.builder.model.validation;

import rallemex.common.utils.CdJdbcUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcUnionDataTable;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.sql.ResultSet;
import java.sql.SQLException;

public class OlapBuilderJdbcUnionDataTableValidator
        extends OlapBuilderNonEmptyDataTableValidator<OlapBuilderJdbcConnection, IOlapBuilderDataSource<OlapBuilderJdbcConnection>> {
    public OlapBuilderJdbcUnionDataTableValidator() {
        super(false);
    }

    @Override
    protected boolean checkTable(OlapBuilderValidationContext context, OlapBuilderJdbcConnection connection, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> dataTable) throws SQLException {
        // Only union tables get the partitions-SQL check; every other table goes straight to the
        // parent check.
        if (dataTable instanceof OlapBuilderJdbcUnionDataTable table) {
            String partitionNamesSql = table.getPartitionsSql();
            if (CdStringUtils.isEmpty(partitionNamesSql)) {
                // The error is attached to the PARTITIONS_SQL property and names the table.
                // Returning false here skips the parent checks entirely.
                context.addError(OlapBuilderJdbcUnionDataTable.PARTITIONS_SQL,
                        OlapBuilderErrorCode.EMPTY_PARTITIONS_SQL_STATEMENT,
                        dataTable.getName()
                );
                return false;
            }
        }
        return super.checkTable(context, connection, dataTable);
    }

    @Override
    @SuppressWarnings("Duplicates")
    protected boolean checkTableExists(OlapRuntimeContext context, OlapBuilderJdbcConnection connection, IOlapBuilderDataTableDef<OlapBuilderJdbcConnection> dataTable) throws SQLException {
        OlapBuilderJdbcDataSource dataSource = connection.getDataSource();

        String dataTableName = dataTable.getName();

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("[DB] validating existence of table [" + dataTableName + "] started");
        }

        boolean found = false;
        ResultSet rs = null;
        try {
            // Which rows match the name is decided by the data source's getDbTables, not here.
            rs = dataSource.getDbTables(connection.getMetaData(), dataTableName);
            while (rs.next()) {
                String tableCatalog = rs.getString("TABLE_CAT");
                String tableSchema = rs.getString("TABLE_SCHEM");
                String tableType = rs.getString("TABLE_TYPE");
                String tableName = rs.getString("TABLE_NAME");

                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("[DB] table info : " + tableName + " . "
                            + tableType + " . schema:" + tableSchema + " . catalog:" + tableCatalog);
                }

                // found becomes true on the first row, and a second row resets it to false and
                // stops the loop. The result is true only for exactly one row: 0 rows gives false,
                // 1 row gives true, and 2 rows gives false after logging an error.
                if (found) {
                    LOGGER.error("[DB] table validation error - multiple DB tables : " + tableName);
                    found = false;
                    break;
                } else {
                    found = true;
                }

            }
            return found;
        } finally {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[DB] validating existence of table [" + dataTableName + "] done");
            }

            // The result set is closed even when next or getString throws; the exception still
            // propagates after the close.
            CdJdbcUtils.closeQuietly(rs);
        }
    }
}
