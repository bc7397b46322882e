package rallemex.dorvefen.builder.model.validation;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorCode;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorException;
import rallemex.dorvefen.builder.model.def.IOlapBuilderConnection;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Checks a table that reads actual data: besides the common checks, the table must exist in its
 * data source (when data sources are validated) and its columns must be valid.
 */
public class OlapBuilderNonEmptyDataTableValidator<CONNECTION extends IOlapBuilderConnection, DATASOURCE extends IOlapBuilderDataSource<CONNECTION>>
        extends OlapBuilderBaseDataTableValidator<CONNECTION, DATASOURCE> {

    protected static final Logger LOGGER = OlapLoggers.BUILDER;

    private final boolean validateColumns;

    public OlapBuilderNonEmptyDataTableValidator() {
        this(true);
    }

    /**
     * For subclasses whose columns are not validated as children here.
     */
    protected OlapBuilderNonEmptyDataTableValidator(boolean validateColumns) {
        this.validateColumns = validateColumns;
    }

    @Override
    protected void doValidate(OlapBuilderValidationContext context, DATASOURCE dataSource, IOlapBuilderDataTableDef<CONNECTION> dataTable) {
        super.doValidate(context, dataSource, dataTable);
        // Columns are checked before, and apart from, the data source check below.
        if (validateColumns) {
            validateChildren(context, dataTable, dataTable.getAllColumns());
        }
        if (!context.isValidatingDataSource()) {
            return;
        }
        OlapBuilderConnectionPool connectionPool = context.getConnectionPool();
        CONNECTION connection = null;
        try {
            connection = connectionPool.getOrCreateOpenedConnection(context.asRuntimeContext(), dataSource);
            // The table is looked up only when checkTable allows it; a false result skips the
            // existence check without an error.
            if (checkTable(context, connection, dataTable) && !checkTableExists(context.asRuntimeContext(), connection, dataTable)) {
                context.addError(OlapBuilderErrorCode.TABLE_NOT_FOUND, dataTable.getName());
            }
        } catch (OlapBuilderErrorException ex) {
            context.addError(ex.getError());
        } catch (SQLException ex) {
            // A database failure is reported as a load failure of the data source, not as a
            // missing table.
            context.addError(OlapBuilderErrorCode.FAILED_TO_LOAD_TABLES_FROM_DATASOURCE, dataSource.getName(), ex.getMessage());
        } finally {
            // Runs also when opening failed, with connection still null.
            connectionPool.releaseOpenedConnection(connection);
        }
    }

    /**
     * Checks specific to the kind of table; returns false when the existence check must be
     * skipped.
     */
    protected boolean checkTable(OlapBuilderValidationContext context, CONNECTION connection, IOlapBuilderDataTableDef<CONNECTION> dataTable) throws SQLException {
        // By default every table passes both checks; only subclasses do real ones.
        return true;
    }

    protected boolean checkTableExists(OlapRuntimeContext context, CONNECTION connection, IOlapBuilderDataTableDef<CONNECTION> dataTable) throws SQLException {
        return true;
    }
}
