/*
 * Describes a JSON data table whose settings are bound as XML attributes: the dotted root path, an
 * error field name, the encoding, the URL path, a row limit for column discovery and an optional
 * prototype document. Column discovery takes a JsonReader, either parsed from the prototype text
 * or fetched once from the connection, and passes it to GsonTableColumnBuilder with the root path
 * segments and the error-matching predicate. Full reads go through an
 * OlapBuilderJsonTableRowReader that receives this table and its name. Refresh discovery uses the
 * same discoverAllColumns path.
 */
package rallemex.dorvefen.builder.datasource.file.json;

import com.google.gson.stream.JsonReader;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdJson;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.json.base.IOlapBuilderJsonDataTable;
import rallemex.dorvefen.builder.datasource.json.base.OlapBuilderJsonTableRowReader;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderNamedDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.gson.GsonTableColumnBuilder;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

import java.io.StringReader;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

@XmlAccessorType(XmlAccessType.FIELD)
public abstract class OlapBuilderBaseJsonDataTable extends OlapBuilderBaseDataTable<OlapBuilderJsonConnection> implements IOlapBuilderJsonDataTable<OlapBuilderJsonConnection> {

    public static final CdProperty JSON_ROOT = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "jsonRoot");
    public static final CdProperty ERROR_MATCHER = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "errorMatcher");
    public static final CdProperty ENCODING = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "encoding");
    public static final CdProperty URL_PATH = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "urlPath");
    public static final CdProperty COLUMN_DISCOVER_ROWS_LIMIT = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "columnDiscoverRowsLimit");
    /**
     * Unlike the other descriptors, this one edits jsonPrototype with the CdJson editor type
     * rather than the default one.
     */
    public static final CdProperty PROTOTYPE = new CdReadWriteProperty(OlapBuilderBaseJsonDataTable.class, "jsonPrototype") {
        @Override
        public Class<?> getTypeForDefaultEditor() {
            return CdJson.class;
        }
    };

    @XmlAttribute
    private String urlPath;
    @XmlAttribute
    private String jsonRoot;
    @XmlAttribute
    private String errorMatcher;
    /**
     * An empty value set later still reads as "UTF8" through getEncoding.
     */
    @XmlAttribute
    private String encoding = "UTF8";

    /**
     * Passed as the row cap to GsonTableColumnBuilder when columns are discovered from prototype
     * or live data.
     */
    @XmlAttribute
    private int columnDiscoverRowsLimit = 5;
    /**
     * When this is non-empty, column discovery parses this text and sends no request to the
     * connection.
     */
    @XmlAttribute
    private String jsonPrototype;

    public OlapBuilderBaseJsonDataTable() {
    }

    public OlapBuilderBaseJsonDataTable(String tableName) {
        super(tableName);
        // The URL path starts as the table name, and getUrlPath falls back to the name again if it
        // is later cleared.
        this.urlPath = tableName;
    }

    @Override
    public boolean isNameReadOnly() {
        return false;
    }

    @Override
    public String[] getDocRoot() {
        // A root of "data.items" gives ["data", "items"], while a null or empty root gives an
        // empty array.
        return CdStringUtils.isEmpty(jsonRoot) ? new String[0] : jsonRoot.split("\\.");
    }

    @Override
    public boolean tagMatchesError(String jsonFieldName) {
        // The match is exact and case-sensitive, so a null or empty matcher never flags a field.
        return CdStringUtils.isNotEmpty(errorMatcher) && errorMatcher.equals(jsonFieldName);
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderJsonConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool, int maxRowCount) {
        return new OlapBuilderJsonTableRowReader<>(context, connectionPool, maxRowCount, this, getName());
    }

    public String getEncoding() {
        return CdStringUtils.isEmpty(encoding) ? "UTF8" : encoding;
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderJsonConnection openedConnection, OlapBuilderErrorManager errorManager) throws Exception {
        JsonReader reader = getReaderForColumnDiscover(context, openedConnection);
        List<IOlapBuilderDataColumnDef> cols = GsonTableColumnBuilder.getColumns(reader, getDocRoot(), this::tagMatchesError, columnDiscoverRowsLimit);
        // The boolean comparator is reversed so that selected columns (true) come first, and each
        // group is then sorted by name. For example, unselected "a" and selected "b" end up in the
        // order b, a. The cast to Function pins the name extractor's type for the comparator
        // chain.
        cols.sort(
                Comparator.comparing(IOlapBuilderDataColumnDef::isSelected).reversed()
                        .thenComparing((Function<IOlapBuilderDataColumnDef, String>) IOlapBuilderNamedDef::getName)
        );
        return cols;
    }

    @Override
    public Supplier<JsonReader> executeRequest(OlapRuntimeContext context, OlapBuilderJsonConnection connection, int columnDiscoverRowsLimit) {
        // The reader is created right away, and the supplier returns it on the first get and null
        // on any later call.
        LinkedList<JsonReader> queue = new LinkedList<>();
        queue.add(connection.getJsonReader(context, this));
        return queue::poll;
    }

    private JsonReader getReaderForColumnDiscover(OlapRuntimeContext context, OlapBuilderJsonConnection openedConnection) {
        if (CdStringUtils.isEmpty(jsonPrototype)) {
            // Only the first reader from the supplier is used for discovery.
            return executeRequest(context, openedConnection, columnDiscoverRowsLimit).get();
        }
        return new JsonReader(new StringReader(jsonPrototype));
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumnsForRefresh(OlapRuntimeContext context, OlapBuilderJsonConnection connection, OlapBuilderErrorManager errorManager) {
        return discoverAllColumns(context, connection, errorManager);
    }

    public String getUrlPath() {
        return CdStringUtils.isEmpty(urlPath) ? getName() : urlPath;
    }
}
