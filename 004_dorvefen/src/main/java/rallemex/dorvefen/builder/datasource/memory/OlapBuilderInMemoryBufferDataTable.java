package rallemex.dorvefen.builder.datasource.memory;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.datasource.reader.OlapBuilderAbstractTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A table whose rows are added in memory (values in the order of the columns); reading it gives
 * the rows added so far.
 */
@XmlRootElement(name = "inMemoryBufferDataTable")
public class OlapBuilderInMemoryBufferDataTable extends OlapBuilderBaseDataTable<OlapBuilderInMemoryConnection> {

    /**
     * Not written to XML, so the rows live only in this instance.
     */
    @XmlTransient
    private final List<Comparable[]> rows = new ArrayList<>();

    /**
     * JAXB needs a no-argument constructor.
     */
    @SuppressWarnings("unused")
    private OlapBuilderInMemoryBufferDataTable() {
    }

    public OlapBuilderInMemoryBufferDataTable(String name, IOlapBuilderDataColumnDef[] columns) {
        super(name);
        setAllColumns(Arrays.asList(columns));
    }

    /**
     * The array is kept as given, not copied. Values are placed by column index.
     */
    public synchronized void addRow(Comparable[] values) {
        rows.add(values);
    }

    public synchronized void resetData() {
        rows.clear();
    }

    /**
     * Copies the list so that a read is not affected by rows added or reset later. The arrays
     * themselves are shared.
     */
    private synchronized List<Comparable[]> snapshot() {
        return new ArrayList<>(rows);
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderInMemoryConnection connection,
                                                                            OlapBuilderErrorManager errorManager) {
        // These are the columns given to the constructor; there is nothing to discover.
        return getAllColumns();
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderInMemoryConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                                                                                  int maxRowCount) {
        return new OlapBuilderAbstractTableRowReader<OlapBuilderInMemoryBufferDataTable, OlapBuilderInMemoryConnection>(context, connectionPool, maxRowCount, this, getName()) {
            private List<Comparable[]> data;
            private int pos;

            @Override
            public void doInit() {
                // Taken at init, so rows added during the read are not seen.
                data = snapshot();
                pos = 0;
            }

            @Override
            public boolean isRowSafe() {
                // Each row reads its own array.
                return true;
            }

            @Override
            @Nullable
            public IOlapBuilderTableRow doNextRow() {
                if (pos >= data.size()) {
                    return null;
                }
                Comparable[] values = data.get(pos++);
                // A row shorter than the columns reads null for the missing ones.
                return column -> column.getIndex() < values.length ? values[column.getIndex()] : null;
            }

            @Override
            public void done() {
            }
        };
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "In Memory Buffer Table";
    }
}
