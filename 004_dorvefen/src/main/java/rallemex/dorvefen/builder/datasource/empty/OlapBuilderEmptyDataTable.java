package rallemex.dorvefen.builder.datasource.empty;

import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTablePartitionKey;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTableRow;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A table without column nor row (e.g. the table of a statistical dimension, whose members do not
 * come from data).
 */
public class OlapBuilderEmptyDataTable extends OlapBuilderBaseDataTable<OlapBuilderEmptyConnection> {

    /**
     * Private: instances come only from buildEmpty.
     */
    private OlapBuilderEmptyDataTable(String name) {
        super(name);
    }

    public static OlapBuilderEmptyDataTable buildEmpty(String name) {
        return new OlapBuilderEmptyDataTable(name);
    }

    @Override
    protected List<? extends IOlapBuilderDataColumnDef> doDiscoverAllColumns(OlapRuntimeContext context, OlapBuilderEmptyConnection connection,
                                                                            OlapBuilderErrorManager errorManager) {
        // No column is ever discovered, whatever the connection.
        return Collections.emptyList();
    }

    @Override
    protected IOlapBuilderTableRowReader<OlapBuilderEmptyConnection> doCreateFullTableRowReader(OlapBuilderContext context, OlapBuilderConnectionPool connectionPool,
                                                                                               int maxRowCount) {
        // A reader over zero rows. nextRow gives null on its first call and rowNb stays 0,
        // whatever maxRowCount is.
        return new IOlapBuilderTableRowReader<>() {
            @Override
            public IOlapBuilderDataTableDef<OlapBuilderEmptyConnection> getTable() {
                return OlapBuilderEmptyDataTable.this;
            }

            @Override
            public String getName() {
                return "empty";
            }

            @Override
            public String getTableName() {
                return OlapBuilderEmptyDataTable.this.getName();
            }

            @Override
            public String getFullTableNameForEndUser() {
                return OlapBuilderEmptyDataTable.this.getName();
            }

            @Override
            @Nullable
            public IOlapBuilderTablePartitionKey getPartitionKey() {
                // The table is never partitioned, so it has no partition key.
                return null;
            }

            @Override
            public void init() {
            }

            @Override
            public boolean isRowSafe() {
                // No row is ever produced, so there is nothing that could become unsafe to keep.
                return true;
            }

            @Override
            @Nullable
            public IOlapBuilderTableRow nextRow() {
                return null;
            }

            @Override
            public int rowNb() {
                return 0;
            }

            @Override
            public void done() {
            }
        };
    }

    @Override
    public String getInternalFriendlyTypeName() {
        return "Empty Table";
    }
}
