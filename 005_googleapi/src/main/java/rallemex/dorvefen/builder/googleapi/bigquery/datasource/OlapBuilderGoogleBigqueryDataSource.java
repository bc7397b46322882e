/*
 * Holds the persisted settings of a BigQuery data source and discovers its tables. Project,
 * credentials project, dataset, wait time and token subscope are XML attributes and are also
 * exposed as editable properties. Discovery lists the tables of one dataset, or of every dataset
 * when none is configured. It records each table's real dataset, table name and legacy-SQL flag
 * under the name shown to users. createEmptyDiscoverTable later turns a chosen name back into a
 * table, so it only works for names found by a discovery run.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Dataset;
import com.google.cloud.bigquery.TableId;
import com.google.cloud.bigquery.ViewDefinition;

import rallemex.common.property.CdProperty;
import rallemex.common.property.CdReadWriteProperty;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.googleapi.common.OlapBuilderGoogleApiDataSource;
import rallemex.dorvefen.builder.model.def.IOlapBuilderTabularDataDef;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;

import jakarta.xml.bind.annotation.XmlAttribute;
import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlTransient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

@XmlRootElement(name = "goBigqueryDS")
public class OlapBuilderGoogleBigqueryDataSource extends OlapBuilderGoogleApiDataSource< OlapBuilderGoogleBigqueryConnection > {
	public static final CdProperty PROJECT = new CdReadWriteProperty( OlapBuilderGoogleBigqueryDataSource.class, "projectId", true );
	/**
	 * The credentials project is shown under the credentials group rather than with the other
	 * connection settings.
	 */
	public static final CdProperty CREDENTIALS_PROJECT = new CdReadWriteProperty( OlapBuilderGoogleBigqueryDataSource.class, "credentialsProjectId", false ) {
		public String getGroupName() {
			return "group.credentials";
		}
	};
	public static final CdProperty DATASET = new CdReadWriteProperty( OlapBuilderGoogleBigqueryDataSource.class, "datasetId", false );
	public static final CdProperty TIME_OUT = new CdReadWriteProperty( OlapBuilderGoogleBigqueryDataSource.class, "waitTime", false );
	public static final CdProperty TOKEN_SUBSCOPE = new CdReadWriteProperty( OlapBuilderGoogleBigqueryDataSource.class, "tokenSubscope", false );
	/**
	 * Statement tables are the only type users can create by hand.
	 */
	static final List< Class< ? extends IOlapBuilderTabularDataDef > > CREATED_TABLE_TYPES = Arrays.asList( OlapBuilderGoogleBigqueryStatementDataTable.class );
	@XmlTransient
	private final Map< String, TableInfo > discoveredTables = new ConcurrentHashMap<>();
	@XmlAttribute(required = false)
	public String projectId;
	@XmlAttribute(required = false)
	public String credentialsProjectId;
	@XmlAttribute(required = false)
	public String datasetId;
	@XmlTransient
	private long discoveredTablesMs = -1;
	@XmlAttribute(required = false)
	@Nullable
	private Integer waitTime;
	@XmlAttribute(required = false)
	private String tokenSubscope;

	public OlapBuilderGoogleBigqueryDataSource() {
	}

	public OlapBuilderGoogleBigqueryDataSource( String serviceAccountId, String serviceAccountPrivateKey ) {
		super( serviceAccountId, serviceAccountPrivateKey );
	}

	protected String getReportDataSourceType() {
		return "googleBigQuery";
	}

	protected String getReportDataSourceTypeCaption() {
		return "Google Big Query";
	}

	public String getProjectId() {
		return projectId;
	}

	public String getCredentialsProjectId() {
		// An empty credentials project falls back to projectId, so a single project can serve both
		// roles.
		return CdStringUtils.isNotEmpty( credentialsProjectId ) ? credentialsProjectId : projectId;
	}

	public void setProjectId( String projectId ) {
		this.projectId = projectId;
	}

	public String getDatasetId() {
		return datasetId;
	}

	public void setDatasetId( String datasetId ) {
		this.datasetId = datasetId;
	}

	public boolean isDiscoverTablesSupported() {
		return true;
	}

	public @Nullable List< Class< ? extends IOlapBuilderTabularDataDef > > getCreatedTableTypes() {
		return CREATED_TABLE_TYPES;
	}

	@Override
	public OlapBuilderGoogleBigqueryConnection createConnection( OlapRuntimeContext context, boolean forceRefresh ) {
		return new OlapBuilderGoogleBigqueryConnection( this );
	}

	@Override
	public OlapBuilderGoogleBigqueryBaseDataTable createEmptyDiscoverTable( String tableName ) {
		// Only names from a previous discovery run resolve; any other name throws.
		final TableInfo info = !discoveredTables.containsKey( tableName ) ?
			null :
			discoveredTables.get( tableName );
		if( info == null ) throw new RuntimeException( "Unable to find table '" + tableName + "' in definition" );
		// When the table lives in the configured dataset, null is passed as its dataset so the
		// query relies on the job's default dataset.
		return new OlapBuilderGoogleBigqueryDataTable( tableName, info.tableName, nullIfSame( info.dsName, datasetId ), info.useLegacy );
	}

	private static String nullIfSame( String first, String check ) {
		return first == null || ( first.equals( check ) ) ? null : first;
	}

	@Override
	public OlapBuilderBaseDataTable< OlapBuilderGoogleBigqueryConnection > createEmptyCreateTable( @Nullable Class< IOlapBuilderTabularDataDef > tableType ) {
		return new OlapBuilderGoogleBigqueryStatementDataTable();
	}

	@Override
	public List< String > discoverAllTablesNames( OlapBuilderGoogleBigqueryConnection connection, boolean filterSystemSchemas,
		@Nullable String filter ) {
		final List< String > tableNames = new ArrayList<>();
		synchronized( this ) {
			if( discoveredTablesMs > 0 && System.currentTimeMillis() - discoveredTablesMs < 60_000 ) {
				discoveredTables.keySet().forEach( tableName -> {
					if( matches( filter, tableName ) ) tableNames.add( tableName );
				} );
				discoveredTablesMs = System.currentTimeMillis();
			} else {
				discoveredTables.clear();
				final BigQuery bigQuery = connection.createJsonClientForDiscover();
				if( CdStringUtils.isNotEmpty( datasetId ) ) {
					final Dataset dataset = bigQuery.getDataset( datasetId );
					discoverTables( dataset, tableNames, filter, true );
				} else {
					// Without a configured dataset, every dataset of the data project is scanned
					// and names are prefixed with their dataset.
					bigQuery.listDatasets().iterateAll().forEach( dataset -> discoverTables( dataset, tableNames, filter, false ) );
				}
				discoveredTablesMs = -1;
				if( CdStringUtils.isEmpty( filter ) ) discoveredTablesMs = System.currentTimeMillis();
			}
		}
		return tableNames;
	}

	private void discoverTables( Dataset dataset, List< String > tableNames, @Nullable String filter,
		boolean singleDataSet ) {
		dataset.list().iterateAll().forEach( table -> {
			boolean useLegacy = false;
			if( table.getDefinition() instanceof ViewDefinition ) {
				final ViewDefinition definition = ( ViewDefinition ) table.getDefinition();
				// Only views whose definition says legacy SQL is true are queried as legacy; plain
				// tables and other views use standard SQL.
				useLegacy = definition.useLegacySql() == Boolean.TRUE;
			}

			final TableId tableId = table.getTableId();
			// With one dataset the bare table name is shown; otherwise "dataset.table", so equal
			// table names in different datasets stay distinct.
			final String tableNameForUser = ( singleDataSet ? "" : tableId.getDataset() + "." ) + tableId.getTable();
			if( matches( filter, tableNameForUser ) ) {
				discoveredTables.put( tableNameForUser, new TableInfo( tableId, useLegacy ) );
				tableNames.add( tableNameForUser );
			}
		} );
	}

	private boolean matches( @Nullable String filter, String tableNameForUser ) {
		// A null filter matches every name; any other filter is a case-sensitive substring test.
		return filter == null || tableNameForUser.contains( filter );
	}

	@Nullable
	public Integer getWaitTime() {
		return waitTime;
	}

	protected UxBuilderDataSourceType createUxType() {
		return new UxBuilderDataSourceType( getTypeId(), getUxTypeImage(), () -> new OlapBuilderGoogleBigQueryDataSourceUxWizard( this, getTypeId() ) );
	}

	public String getTokenSubscope() {
		return tokenSubscope;
	}

	public void setTokenSubscope( String bqTokenSubscope ) {
		this.tokenSubscope = bqTokenSubscope;
	}

	/**
	 * Real location and SQL dialect of one discovered table.
	 */
	private static class TableInfo {
		final String tableName;
		final String dsName;
		final boolean useLegacy;

		public TableInfo( TableId tableId, boolean useLegacy ) {
			this.tableName = tableId.getTable();
			this.dsName = tableId.getDataset();
			this.useLegacy = useLegacy;
		}
	}
}
