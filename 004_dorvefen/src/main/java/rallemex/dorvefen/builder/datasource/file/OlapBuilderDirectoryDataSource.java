package rallemex.dorvefen.builder.datasource.file;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderMultiFilesCSVDataTable;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderBaseDataSource;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceTypeGroupId;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Text (CSV...) files of a local directory. A relative directory is resolved against the folder
 * of the schema file.
 */
@XmlRootElement(name = "directoryDS")
public class OlapBuilderDirectoryDataSource extends OlapBuilderBaseDataSource<OlapBuilderDirectoryConnection> {
    public static final CdProperty DIRECTORY = new CdReadWriteProperty(OlapBuilderDirectoryDataSource.class, "directory");

    static final List<Class<? extends IOlapBuilderTabularDataDef>> TABLE_TYPES = Arrays.asList(OlapBuilderCSVDataTable.class,
                                                                                                 OlapBuilderMultiFilesCSVDataTable.class,
                                                                                                 OlapBuilderLineDataTable.class);

    /**
     * Required in the XML. It may be absolute or relative; getResolvedDirectory turns it into the
     * directory that is actually read.
     */
    @XmlAttribute(required = true)
    private String directory;

    /**
     * Used by JAXB, which needs a no-argument constructor to unmarshal the element.
     */
    @SuppressWarnings("unused")
    private OlapBuilderDirectoryDataSource() {
    }

    public OlapBuilderDirectoryDataSource(String name, String directory) {
        super(name);
        this.directory = directory;
    }

    public String getDirectory() {
        return directory;
    }

    public void setDirectory(String directory) {
        this.directory = directory;
    }

    /**
     * An absolute path is kept as is. A relative one is resolved against the folder of the schema
     * XML file: "data" with /x/schema.xml gives /x/data. If there is no XML file or it has no
     * parent, the path stays relative to the process working directory.
     */
    public File getResolvedDirectory() {
        File dir = new File(directory);
        File xmlFile = getXmlFile();
        if (!dir.isAbsolute() && xmlFile != null && xmlFile.getParentFile() != null) {
            dir = new File(xmlFile.getParentFile(), directory);
        }
        return dir;
    }

    @Override
    public OlapBuilderDirectoryConnection<OlapBuilderDirectoryDataSource> createConnection(OlapRuntimeContext context, boolean forceRefresh) {
        // The directory is resolved each time a connection is created, so setDirectory only
        // affects connections created afterwards.
        return new OlapBuilderDirectoryConnection<>(this, new OlapBuilderLocalFileSystem(getResolvedDirectory()));
    }

    @Override
    public UxBuilderDataSourceTypeGroupId getUxGroupId() {
        return UxBuilderDataSourceTypeGroupId.dsTypeGroupFile;
    }

    @Override
    protected String getReportDataSourceType() {
        return "directory";
    }

    @Override
    protected String getReportDataSourceTypeCaption() {
        return "Directory";
    }

    @Override
    public boolean isDiscoverTablesSupported() {
        return true;
    }

    @Override
    @Nullable
    public List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes() {
        return TABLE_TYPES;
    }

    @Override
    public List<String> discoverAllTablesNames(OlapBuilderDirectoryConnection connection, boolean filterSystemSchemas, @Nullable String filter) {
        // Discovery lists only regular files (no subdirectories), sorted by name and filtered by
        // name. createEmptyDiscoverTable turns each name into a CSV table.
        return connection.listLocalFileNames(name -> acceptTableNameForDiscoverTableNames(filter, name));
    }

    @Override
    public OlapBuilderCSVDataTable createEmptyDiscoverTable(String tableName) {
        return new OlapBuilderCSVDataTable(tableName);
    }

    @Override
    public OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType) {
        // The casts to Class<?> are needed because Java rejects == between these two Class types.
        // A null or any other type falls back to a CSV table.
        if ((Class<?>) tableType == OlapBuilderLineDataTable.class) {
            return new OlapBuilderLineDataTable();
        }
        if ((Class<?>) tableType == OlapBuilderMultiFilesCSVDataTable.class) {
            return new OlapBuilderMultiFilesCSVDataTable();
        }
        return new OlapBuilderCSVDataTable();
    }
}
