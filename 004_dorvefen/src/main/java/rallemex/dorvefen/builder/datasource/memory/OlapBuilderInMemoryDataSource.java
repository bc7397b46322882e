package rallemex.dorvefen.builder.datasource.memory;

import rallemex.dorvefen.builder.model.def.IOlapBuilderDataTableDef;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A data source whose tables hold their data themselves (text or rows built in memory), e.g. for
 * system or test schemas.
 */
@XmlRootElement(name = "inMemoryDS")
public class OlapBuilderInMemoryDataSource extends OlapBuilderBaseDataSource<OlapBuilderInMemoryConnection> {

    @SuppressWarnings("unused")
    private OlapBuilderInMemoryDataSource() {
    }

    public OlapBuilderInMemoryDataSource(String name) {
        super(name);
    }

    @Override
    public OlapBuilderInMemoryConnection createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        // Returns a new connection on every call. forceRefresh has no effect, since content is
        // read from the tables on each access.
        return new OlapBuilderInMemoryConnection(this);
    }

    /**
     * The text held by the line table of the given (file) name.
     */
    @Nullable
    String getContent(String fileName) {
        // When several line tables share a file name, the first one wins. Other table types are
        // not files.
        for (IOlapBuilderDataTableDef table : getTables()) {
            if (table instanceof OlapBuilderInMemoryLineDataTable lineTable && fileName.equals(lineTable.getFileName())) {
                return lineTable.getData();
            }
        }
        return null;
    }

    /**
     * In table order, with duplicates kept.
     */
    List<String> getContentNames() {
        List<String> names = new ArrayList<>();
        for (IOlapBuilderDataTableDef table : getTables()) {
            if (table instanceof OlapBuilderInMemoryLineDataTable) {
                names.add(table.getFileName());
            }
        }
        return names;
    }

    @Override
    protected String getReportDataSourceType() {
        return "inMemory";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "In Memory";
    }

    @Override
    public boolean isDiscoverTablesSupported() {
        // Tables are added by code (see the __create methods of the line table), not discovered.
        return false;
    }

    @Override
    @Nullable
    public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        return Collections.emptyList();
    }
}
