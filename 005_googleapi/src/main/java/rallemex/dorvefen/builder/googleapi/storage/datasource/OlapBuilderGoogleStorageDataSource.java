/*
 * Describes a Google Cloud Storage bucket as a data source, persisted by JAXB as a gcsDS element
 * with a required bucketName attribute. Opening it wires a storage connection into a file system
 * adapter and wraps that in a directory connection, so the rest of the builder reads bucket
 * objects as files in a directory. Discovered tables are plain CSV tables and created tables are
 * multi-file CSV tables, both converting string dates with the same date-time pattern. Table
 * discovery lists object names through the directory connection, keeping those the base class name
 * check accepts for the given filter.
 */
package rallemex.dorvefen.builder.googleapi.storage.datasource;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderCSVDataTable;
import rallemex.dorvefen.builder.datasource.csv.OlapBuilderMultiFilesCSVDataTable;
import rallemex.dorvefen.builder.datasource.file.OlapBuilderDirectoryConnection;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "gcsDS")
public class OlapBuilderGoogleStorageDataSource extends OlapBuilderGoogleApiDataSource<OlapBuilderDirectoryConnection>
{
   /**
    * Property descriptor bound to the bucketName field of this class.
    */
   public static final CdProperty BUCKET_NAME = new CdReadWriteProperty(OlapBuilderGoogleStorageDataSource.class, "bucketName");

   @XmlAttribute(required = true)
   private String bucketName;

   /**
    * Multi-file CSV is the only table type offered for creation; getCreatedTableTypes hands out
    * this shared list, which Arrays.asList makes fixed-size.
    */
   static final List<Class<? extends IOlapBuilderTabularDataDef>> TABLE_TYPES =
         Arrays.asList(OlapBuilderMultiFilesCSVDataTable.class);

   /**
    * No-argument form used by JAXB and by the wizard, which sets the bucket name afterwards.
    */
   @SuppressWarnings("unused")
   public OlapBuilderGoogleStorageDataSource()
   {
   }

   public OlapBuilderGoogleStorageDataSource(String serviceAccountId, String serviceAccountPrivateKey)
   {
      super(serviceAccountId, serviceAccountPrivateKey);
   }

   @Override
   protected String getReportDataSourceType()
   {
      return "googleStorage";
   }

   @Override
   protected String getReportDataSourceTypeCaption()
   {
      return "Google Storage";
   }

   @Override
   public boolean isDiscoverTablesSupported()
   {
      return true;
   }

   @Override
   public @Nullable List<Class<? extends IOlapBuilderTabularDataDef>> getCreatedTableTypes()
   {
      return TABLE_TYPES;
   }

   /**
    * A new connection and file system are built on each call, and context and forceRefresh are not
    * used here. The storage connection keeps this data source and reads its bucket name again on
    * each request, so a later setBucketName affects requests made after it.
    */
   @Override
   public OlapBuilderDirectoryConnection<OlapBuilderGoogleStorageDataSource> createConnection(OlapRuntimeContext context, boolean forceRefresh)
   {
      OlapBuilderGoogleStorageConnection connection = new OlapBuilderGoogleStorageConnection(this);
      OlapGoogleStorageFileSystem fileSystem = new OlapGoogleStorageFileSystem(connection);
      return new OlapBuilderDirectoryConnection<>(this, fileSystem);
   }

   @Override
   public OlapBuilderCSVDataTable createEmptyDiscoverTable(String tableName)
   {
      OlapBuilderCSVDataTable table = new OlapBuilderCSVDataTable(tableName);
      // The pattern reads year-month-day followed by hour-minute-second on a 24-hour clock.
      table.setStringDateConverter("yyyy-MM-dd HH:mm:ss");
      return table;
   }

   /**
    * tableType is ignored: every call returns a multi-file CSV table, matching TABLE_TYPES, and
    * the raw cast bridges the generic connection type.
    */
   @Override
   public OlapBuilderBaseDataTable<OlapBuilderDirectoryConnection> createEmptyCreateTable(@Nullable Class<IOlapBuilderTabularDataDef> tableType)
   {
      OlapBuilderMultiFilesCSVDataTable table = new OlapBuilderMultiFilesCSVDataTable();
      table.setStringDateConverter("yyyy-MM-dd HH:mm:ss");
      return (OlapBuilderBaseDataTable) table;
   }

   @Override
   public List<String> discoverAllTablesNames(OlapBuilderDirectoryConnection connection, boolean filterSystemSchemas, @Nullable String filter)
   {
      // filterSystemSchemas has no effect; each name is kept only when the base class accepts it
      // for the given filter.
      return connection.listLocalFileNames((name) -> acceptTableNameForDiscoverTableNames(filter, name));
   }

   /**
    * Package-private so the connection in this package can read it; it stays null until set or
    * unmarshalled.
    */
   String getBucketName()
   {
      return bucketName;
   }

   public void setBucketName(String value)
   {
      this.bucketName = value;
   }

   @Override
   protected String getAccountScope(OlapRuntimeContext context)
   {
      // Same read-only scope that the connection reports.
      return "https://www.googleapis.com/auth/devstorage.read_only";
   }

   @Override
   protected UxBuilderDataSourceType createUxType()
   {
      return new UxBuilderDataSourceType(getTypeId(), getUxTypeImage(),
            () -> new OlapBuilderGoogleStorageDataSourceUxWizard(this, getTypeId()));
   }
}
