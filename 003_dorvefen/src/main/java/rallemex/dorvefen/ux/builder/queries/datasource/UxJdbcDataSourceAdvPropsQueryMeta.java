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
 * The properties of the database and driver of a JDBC data source (product, versions, URL...).
 */
@SuppressWarnings("unused")
public class UxJdbcDataSourceAdvPropsQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * Shared instance that createAction points the client at.
     */
    public static final UxJdbcDataSourceAdvPropsQueryMeta JdbcDataSourceAdvProps = new UxJdbcDataSourceAdvPropsQueryMeta();

    protected UxJdbcDataSourceAdvPropsQueryMeta() {
        super(UxConsoleConstants.QueryName.JdbcDataSourceAdvProps);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String dataSourceName = params.getExistingStringParameter("dataSource");

        // Reads a clone of the schema, so collecting driver properties never changes the stored
        // definition.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchemaClone(id, -1, (lock, schema) -> {
            IOlapBuilderDataSource dataSource = UxBuilderEntities.dataSource(lock, schema, dataSourceName);
            // Only JDBC data sources expose DatabaseMetaData. Any other type gets a
            // PARAM_UNEXPECTED_VALUE error naming the parameter and its value, before any
            // connection is opened.
            if (!(dataSource instanceof rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource)) {
                return UxReply.error(context, CdError.create(UxErrorCode.PARAM_UNEXPECTED_VALUE, "dataSource", dataSourceName));
            }
            // withConnection closes the connection after this lambda returns, including when it
            // returns an error reply.
            return UxRefreshDataSourceQueryMeta.withConnection(context, dataSource, connection_ -> {
                // Relies on a JDBC data source creating a JDBC connection; the check above only
                // covers the data source, not the connection.
                OlapBuilderJdbcConnection connection = (OlapBuilderJdbcConnection) connection_;
                try {
                    DatabaseMetaData metaData = connection.getMetaData();
                    UxBabylonService babylon = context.getUxBabylonService();
                    List<UxTableRow> rows = new ArrayList<>();
                    rows.add(UxTableRow.createAsPreValue("Database", metaData.getDatabaseProductName()));
                    rows.add(UxTableRow.createAsPreValue("Database Version", metaData.getDatabaseProductVersion()));
                    rows.add(UxTableRow.createAsPreValue("Driver", metaData.getDriverName()));
                    rows.add(UxTableRow.createAsPreValue("Driver Version", metaData.getDriverVersion()));
                    rows.add(UxTableRow.createAsPreValue("URL", metaData.getURL()));
                    rows.add(UxTableRow.createAsPreValue("User", metaData.getUserName()));
                    rows.add(UxTableRow.createAsPreValue("Identifier Quote", metaData.getIdentifierQuoteString()));
                    // The property table holds strings, so the boolean is shown as "true" or
                    // "false".
                    rows.add(UxTableRow.createAsPreValue("Read Only", String.valueOf(metaData.isReadOnly())));
                    return UxReply.success(new UxPropertyTableReplyPayload(UxTable.create(null, UxTableHeaders.create(babylon, "property", "value"), rows)));
                } catch (SQLException ex) {
                    return UxReply.error(context, CdError.create(UxErrorCode.ERROR_UNEXPECTED, ex.getMessage()));
                }
            });
        }));
    }
    /**
     * The action carries one "dataSource" string field with an empty value, to be filled with the
     * data source name.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, JdbcDataSourceAdvProps, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
