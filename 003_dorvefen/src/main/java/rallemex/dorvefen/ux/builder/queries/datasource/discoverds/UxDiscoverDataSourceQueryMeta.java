package rallemex.dorvefen.ux.builder.queries.datasource.discoverds;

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
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcConnection;
import rallemex.dorvefen.builder.datasource.jdbc.OlapBuilderJdbcDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataSource;
import rallemex.dorvefen.ux.builder.model.UxBuilderEntities;
import rallemex.dorvefen.ux.builder.queries.datasource.UxRefreshDataSourceQueryMeta;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The catalogs and schemas a JDBC data source offers (to choose the ones of the data source).
 */
@SuppressWarnings("unused")
public class UxDiscoverDataSourceQueryMeta extends UxSchemaBuilderQueryMeta {

    public static final UxDiscoverDataSourceQueryMeta DiscoverDataSource = new UxDiscoverDataSourceQueryMeta();

    protected UxDiscoverDataSourceQueryMeta() {
        super(UxConsoleConstants.QueryName.DiscoverDataSource);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        String dataSourceName = params.getExistingStringParameter("dataSource");
        // Reads a clone of the schema, so nothing done here changes the stored definition.
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> service.readSchemaClone(id, -1, (lock, schema) -> {
            IOlapBuilderDataSource dataSource = UxBuilderEntities.dataSource(lock, schema, dataSourceName);
            // Only JDBC data sources can be asked for catalogs and schemas. Others get a success
            // reply flagged false with "not supported", not an error.
            if (!(dataSource instanceof OlapBuilderJdbcDataSource)) {
                return UxReply.actionSuccess(new UxActionPerformed(false, "not supported"));
            }
            return UxRefreshDataSourceQueryMeta.withConnection(context, dataSource, connection_ -> {
                // The cast relies on the JDBC check above.
                OlapBuilderJdbcConnection connection = (OlapBuilderJdbcConnection) connection_;
                List<String> catalogs = new ArrayList<>();
                List<String> schemas = new ArrayList<>();
                try {
                    DatabaseMetaData metaData = connection.getMetaData();
                    // Try-with-resources closes each result set, even when reading it fails.
                    try (ResultSet rs = metaData.getCatalogs()) {
                        while (rs.next()) {
                            // TABLE_CAT and TABLE_SCHEM are the JDBC column labels for these two
                            // metadata calls.
                            catalogs.add(rs.getString("TABLE_CAT"));
                        }
                    }
                    try (ResultSet rs = metaData.getSchemas()) {
                        while (rs.next()) {
                            schemas.add(rs.getString("TABLE_SCHEM"));
                        }
                    }
                } catch (SQLException ex) {
                    // A failure on either list drops whatever was read so far and returns the
                    // driver message as an unexpected error.
                    return UxReply.error(context, CdError.create(UxErrorCode.ERROR_UNEXPECTED, ex.getMessage()));
                }
                return UxReply.actionSuccess(new UxDiscoveredDataSource(catalogs, schemas));
            });
        }));
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, DiscoverDataSource, schemaId)
            .withParams(new UxField(babylon, "dataSource", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
