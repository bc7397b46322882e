/*
 * Describes one stored BigQuery table as a data table of the builder model and turns it into SQL.
 * The project comes from the connection's data source, and the dataset comes from the table's own
 * attribute or the inherited default. getApiTableId combines them for column discovery, for the
 * storage reader and for the FROM clause of buildSelect. The useLegacyCode flag picks the quoting
 * style of every identifier in that SELECT. JAXB callbacks write a format version and, when a
 * model without one is loaded, split a combined table id into dataset and table.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.Table;
import com.google.cloud.bigquery.TableId;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdSql;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.factory.schema.IOlapBuilderJaxbListener;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "goBigqueryTableDT")
public class OlapBuilderGoogleBigqueryDataTable extends OlapBuilderGoogleBigqueryBaseDataTable implements IOlapBuilderJaxbListener {

    public static final CdProperty TABLEID = new CdReadWriteProperty(OlapBuilderGoogleBigqueryDataTable.class, "tableId", true);
    public static final CdProperty DATASET = new CdReadWriteProperty(OlapBuilderGoogleBigqueryDataTable.class, "datasetId", false);
    public static final CdProperty VERSION = new CdReadWriteProperty(OlapBuilderGoogleBigqueryDataTable.class, "v", false, false);
    /**
     * Restrictions are edited with the SQL editor type and are copied verbatim into the WHERE
     * clause built by buildSelect.
     */
    public static final CdProperty RESTRICTIONS = new CdReadWriteProperty(OlapBuilderGoogleBigqueryDataTable.class, "restrictions", false, true) {
        public Class<?> getTypeForDefaultEditor() {
            return CdSql.class;
        }
    };
    public static final CdProperty USE_STORAGE_API = new CdReadWriteProperty(OlapBuilderGoogleBigqueryDataTable.class, "useStorageApi", false);
    public static final CdProperty USE_LEGACY_CODE = new CdReadWriteProperty(OlapBuilderGoogleBigqueryDataTable.class, "useLegacyCode", true);

    @XmlAttribute(required = true)
    protected String tableId;

    @XmlAttribute
    protected String datasetId;

    /**
     * Format version of the saved model; null marks a model whose tableId may still hold the
     * dataset, which afterUnmarshal splits out.
     */
    @XmlAttribute
    protected Integer v;

    /**
     * Free SQL condition text, possibly spread over several lines; see getRestrictionList for the
     * per-line view.
     */
    @XmlAttribute
    protected String restrictions;

    @XmlAttribute
    private Boolean useLegacyCode;

    @XmlAttribute
    private Boolean useStorageApi;

    public OlapBuilderGoogleBigqueryDataTable() {

    }

    public OlapBuilderGoogleBigqueryDataTable(String tableName, String tableId, String datasetId, boolean useLegacyCode) {
        super(tableName);
        this.tableId = tableId;
        this.datasetId = datasetId;
        this.useLegacyCode = useLegacyCode;
    }

    /**
     * Builds the fully qualified id from three sources: the project of the connection's data
     * source, the dataset from getDataSetId and the table from tableId.
     */
    public TableId getApiTableId(OlapBuilderGoogleBigqueryConnection connection) {
        final OlapBuilderGoogleBigqueryDataSource ds = connection.getDataSource();
        final String projectId = ds.getProjectId();
        final String dataSetId = getDataSetId(connection);
        return TableId.of(projectId, dataSetId, tableId);
    }

    @Override
    protected String getDataSetId(OlapBuilderGoogleBigqueryConnection connection) {
        // An empty dataset attribute falls back to the inherited dataset id, so a table only needs
        // its own dataset when it differs.
        return CdStringUtils.isEmpty(datasetId) ? super.getDataSetId(connection) : datasetId;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected IOlapBuilderTableRowReader<OlapBuilderGoogleBigqueryConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        // With the storage API flag set, rows are read by the storage reader for this table;
        // otherwise the inherited reader is used.
        if (useStorageApi()) {
            return new OlapBuilderGoogleBigQueryStorageDataTableRowReader(context, connectionPool, maxRowCount, this);
        }
        else {
            return super.doCreateFullTableRowReader(context, connectionPool, maxRowCount);
        }
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderGoogleBigqueryConnection openedConnection, OlapBuilderErrorManager errorManager) {
        // Reads the table's metadata through the JSON client and maps its schema fields to
        // columns; a definition without a schema falls back to the inherited discovery.
        final BigQuery jsonClient = openedConnection.getJsonClient();
        final Table table = jsonClient.getTable(getApiTableId(openedConnection));
        final Schema schema = table.getDefinition().getSchema();
        if (schema == null) {
            return super.doDiscoverAllColumns(context, openedConnection, errorManager);
        } else {
            return toColumns(schema.getFields());
        }
    }

    public String getInternalFriendlyTypeName() {
        return "Google BigQuery Table";
    }

    @Override
    protected boolean useLegacyCode() {
        // Only a stored TRUE turns on legacy quoting; a missing attribute (null) counts as
        // standard SQL.
        return useLegacyCode == Boolean.TRUE;
    }

    public boolean useStorageApi() {
        return useStorageApi == Boolean.TRUE;
    }

    public void setUseStorageApi(boolean useStorageApi) {
        this.useStorageApi = useStorageApi;
    }

    private String addBrackets(String name) {
        // Legacy SQL quotes a name as [name] and standard SQL as `name`; buildSelect also quotes
        // the whole project.dataset.table path as one unit.
        return useLegacyCode() ? "[" + name + "]" : "`" + name + "`";
    }

    @Override
    protected String buildSelect(OlapBuilderGoogleBigqueryConnection connection, @Nullable Comparable incrLoadMarker) {
        final StringBuilder builder = new StringBuilder("SELECT ");

        final List<IOlapBuilderDataColumnDef> selectedColumns = getSelectedColumns();
        for (int i = 0; i < selectedColumns.size(); i++) {
            final IOlapBuilderDataColumnDef columnDef = selectedColumns.get(i);
            builder.append(i == 0 ? "" : ",").append(addBrackets(columnDef.getName()));
        }
        // With no selected columns the loop appends nothing, so the query falls back to SELECT *.
        if (selectedColumns.isEmpty()) {
            builder.append("*");
        }

        final TableId apiTableId = getApiTableId(connection);
        // Example: project p, dataset d and table t give `p.d.t` in standard mode and [p.d.t] in
        // legacy mode after addBrackets.
        final String rscName = apiTableId.getProject() + "." + apiTableId.getDataset() + "." + apiTableId.getTable();

        builder.append(" FROM ").append(addBrackets(rscName));

        final boolean hasRestrictions = CdStringUtils.isNotEmpty(restrictions);
        if (hasRestrictions) {
            if (incrLoadMarker == null) {
                builder.append(" WHERE ").append(restrictions);
            }
            else {
                // With an incremental marker the user restriction is put in parentheses, so an OR
                // inside it cannot bind to the added AND, as in (a=1 OR b=2) AND <marker
                // condition>.
                builder.append(" WHERE (").append(restrictions).append(")");
            }
        }

        // The marker condition comes from setupIncrLoadRestriction for the unquoted resource name
        // and is joined with WHERE or AND, depending on whether restrictions were written.
        if (incrLoadMarker != null) {
            final String restriction = setupIncrLoadRestriction(rscName, incrLoadMarker);
            if (!hasRestrictions) {
                builder.append(" WHERE ").append(restriction);
            }
            else {
                builder.append(" AND ").append(restriction);
            }
        }
        return builder.toString();
    }

    @Nullable
    public List<String> getRestrictionList() {
        if (CdStringUtils.isEmpty(restrictions)) {
            return null;
        }

        // Splits on any line break sequence. Text made only of line breaks splits to an empty
        // array and yields null; other non-empty lines are trimmed and kept in order.
        String[] lines = restrictions.split("\\R");
        if (lines == null || lines.length == 0) {
            return null;
        }

        List<String> statements = new ArrayList<>();

        for (String line : lines) {
            if (CdStringUtils.isNotEmpty(line)) {
                statements.add(line.trim());
            }
        }
        return statements;
    }

    public void beforeMarshal() {
        // saved models always carry the current version
        if (v == null) {
            v = 1;
        }
    }

    public void afterUnmarshal() {
        if (v == null) {
            // The dataset must be read before tableId is overwritten. For example, 'p:ds.tbl'
            // gives dataset 'ds' and then table 'tbl'.
            datasetId = TableFormatter.getDataSetId(tableId);
            tableId = TableFormatter.getTableId(tableId);
            v = 1;
        }
    }

    /**
     * "projectid:dataset.table" => dataset id "dataset", table id "table"
     */
    private static class TableFormatter {

        /**
         * Example: 'tbl' has one dotted part and gives null, so getDataSetId later falls back to
         * the inherited dataset. Only text after the last colon is split on dots.
         */
        @Nullable
        public static String getDataSetId(String tableId) {
            final String[] colonParts = tableId.split(":");
            final String table = colonParts.length == 0 ? "" : colonParts[colonParts.length - 1];
            final String[] dotParts = table.split("\\.");
            return dotParts.length == 1 ? null : dotParts[0];
        }

        public static String getTableId(String tableId) {
            final String[] dotParts = tableId.split("\\.");
            // Keeps only the text after the last dot; an id without dots is returned unchanged.
            return dotParts.length <= 1 ? tableId : dotParts[dotParts.length - 1];
        }
    }
}
