/*
 * Reads BigQuery tables for the OLAP builder by building a query job from the SQL a subclass
 * supplies. createJob configures the job from the owning data source (default dataset, timeout,
 * legacy SQL) and runs it. A row count of zero makes it a dry run that only plans the query.
 * Column discovery uses such a dry run to get the schema without reading rows, then maps each
 * BigQuery standard type to a builder input type. For incremental loads, the last loaded marker
 * becomes a "column > literal" clause whose literal form depends on the marker's Java class and
 * the column's BigQuery type.
 */
package rallemex.dorvefen.builder.googleapi.bigquery.datasource;

import com.google.cloud.RetryOption;
import com.google.cloud.bigquery.BigQuery;
import com.google.cloud.bigquery.Field;
import com.google.cloud.bigquery.FieldList;
import com.google.cloud.bigquery.Job;
import com.google.cloud.bigquery.JobId;
import com.google.cloud.bigquery.JobInfo;
import com.google.cloud.bigquery.JobStatistics;
import com.google.cloud.bigquery.QueryJobConfiguration;
import com.google.cloud.bigquery.Schema;
import com.google.cloud.bigquery.StandardSQLTypeName;
import com.google.cloud.bigquery.TableResult;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.builder.OlapBuilderConnectionPool;
import rallemex.dorvefen.builder.OlapBuilderContext;
import rallemex.dorvefen.builder.datasource.reader.IOlapBuilderTableRowReader;
import rallemex.dorvefen.builder.errors.OlapBuilderErrorManager;
import rallemex.dorvefen.builder.model.def.IOlapBuilderDataColumnDef;
import rallemex.dorvefen.builder.model.impl.OlapBuilderDataColumn;
import rallemex.dorvefen.builder.model.impl.table.OlapBuilderBaseDataTable;
import rallemex.dorvefen.builder.type.OlapBuilderInputType;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.io.IOException;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormatter;
import org.joda.time.format.DateTimeFormatterBuilder;
import org.joda.time.format.ISODateTimeFormat;

public abstract class OlapBuilderGoogleBigqueryBaseDataTable extends OlapBuilderBaseDataTable<OlapBuilderGoogleBigqueryConnection> {
	protected OlapBuilderGoogleBigqueryBaseDataTable() {
	}

	public OlapBuilderGoogleBigqueryBaseDataTable( String tableName ) {
		super( tableName );
	}

	/**
	 * Full reads are delegated to the BigQuery row reader, which receives this table so it can
	 * call back into executeQuery and buildSelect.
	 */
	protected IOlapBuilderTableRowReader< OlapBuilderGoogleBigqueryConnection > doCreateFullTableRowReader(
		OlapBuilderContext context,
		OlapBuilderConnectionPool connectionPool,
		int maxRowCount ) {
		return new OlapBuilderGoogleBigQueryDataTableRowReader( context, connectionPool, maxRowCount, this );
	}

	/**
	 * A refresh uses the same discovery as the first discovery, so columns are always re-read from
	 * BigQuery.
	 */
	@Override
	protected List< ? extends IOlapBuilderDataColumnDef > doDiscoverAllColumnsForRefresh(
		OlapRuntimeContext context,
		OlapBuilderGoogleBigqueryConnection connection,
		OlapBuilderErrorManager errorManager ) {
		return discoverAllColumns( context, connection, errorManager );
	}

	@Override
	protected List< ? extends IOlapBuilderDataColumnDef > doDiscoverAllColumns( OlapRuntimeContext context,
		OlapBuilderGoogleBigqueryConnection openedConnection, OlapBuilderErrorManager errorManager ) {
		// The checked IOException and InterruptedException from job creation are rethrown
		// unchecked, because the overridden signature declares neither.
		try {
			Schema schema = executeQuery4Discover( openedConnection, this );
			return toColumns( schema.getFields() );
		} catch( IOException | InterruptedException ex ) {
			throw new RuntimeException( ex );
		}
	}

	/**
	 * Runs the table's select, optionally restricted by incrLoadMarker, and waits for the job to
	 * finish before fetching results. A positive maxRowCount is used only as the result page size.
	 * Zero would make createJob a dry run, so callers reading rows pass a non-zero count.
	 */
	protected TableResult executeQuery( OlapBuilderGoogleBigqueryConnection connection, int maxRowCount,
		OlapBuilderGoogleBigqueryBaseDataTable table, @Nullable Comparable incrLoadMarker )
		throws IOException, InterruptedException {

		final Job job = createJob( connection, maxRowCount, table, incrLoadMarker );

		// Get the results.
		final TableResult result = maxRowCount > 0 ?
			job.getQueryResults( BigQuery.QueryResultsOption.pageSize( maxRowCount ) ) :
			job.getQueryResults();
		return result;
	}

	/**
	 * A dry run (row count 0) returns the planned schema in the job statistics without scanning
	 * data. Only when that schema is absent does it run the query for real with a page size of 1
	 * and take the schema from the result.
	 */
	protected Schema executeQuery4Discover( OlapBuilderGoogleBigqueryConnection connection,
		OlapBuilderGoogleBigqueryBaseDataTable table )
		throws IOException,
		InterruptedException {
		final Job queryJob = createJob( connection, 0, table, null );

		final JobStatistics.QueryStatistics statistics = queryJob.getStatistics();
		final Schema schema = statistics.getSchema();
		if( schema != null ) return schema;

		TableResult result = executeQuery( connection, 1, table, null );
		return result.getSchema();
	}

	/**
	 * Builds and submits one query job. The statement, logged at debug level, comes from the
	 * subclass's buildSelect. A job whose status carries an error becomes a RuntimeException, so
	 * callers only ever receive a job that succeeded.
	 */
	private Job createJob( OlapBuilderGoogleBigqueryConnection connection, int maxRowCount,
		OlapBuilderGoogleBigqueryBaseDataTable table, @Nullable Comparable incrLoadMarker )
		throws InterruptedException {
		// CREATE Query Parameter
		final String query = table.buildSelect( connection, incrLoadMarker );
		OlapLoggers.BUILDER_GOOGLE.debug(
			String.format( "[big-query] table [%s] select statement: %s", getName(), query ) );

		final QueryJobConfiguration.Builder builder = QueryJobConfiguration.newBuilder( query ).setUseLegacySql(
			useLegacyCode() );
		final OlapBuilderGoogleBigqueryDataSource ds = ( OlapBuilderGoogleBigqueryDataSource ) getDataSource();
		// A default dataset lets the subclass's SQL name tables without a dataset prefix.
		if( CdStringUtils.isNotEmpty( ds.getDatasetId() ) ) {
			builder.setDefaultDataset( ds.getDatasetId() );
		}
		// waitTime is in seconds; a value of 30 sets a job timeout of 30000 ms. Both null and 0
		// leave the service default.
		if( ds.getWaitTime() != null && ds.getWaitTime() != 0 ) {
			builder.setJobTimeoutMs( 1000L * ds.getWaitTime() );
		}
		// Zero rows means discovery: the job is only planned, and waitFor is skipped because a dry
		// run does not run to completion.
		final boolean dryRun = maxRowCount == 0;
		if( dryRun ) builder.setDryRun( Boolean.TRUE );
		final QueryJobConfiguration queryConfig = builder.build();

		// Create a job ID.
		final JobId jobId = JobId.of( UUID.randomUUID().toString() );
		final JobInfo jobInfo = JobInfo.newBuilder( queryConfig ).setJobId( jobId ).build();

		Job queryJob = connection.getJsonClient().create( jobInfo );
		if( !dryRun ) queryJob = queryJob.waitFor();

		// waitFor returns null when the job can no longer be found, which is reported here before
		// the status is read.
		if( queryJob == null ) throw new RuntimeException( "Job no longer exists" );
		if( queryJob.getStatus().getError() != null ) throw new RuntimeException( queryJob.getStatus().getError().toString() );
		return queryJob;
	}

	/**
	 * Subclasses choose whether their SQL is sent as legacy or standard SQL.
	 */
	protected abstract boolean useLegacyCode();

	protected String getProjectId( OlapBuilderGoogleBigqueryConnection connection ) {
		return connection.getDataSource().getProjectId();
	}

	protected String getDataSetId( OlapBuilderGoogleBigqueryConnection connection ) {
		return connection.getDataSource().getDatasetId();
	}

	protected abstract String buildSelect( OlapBuilderGoogleBigqueryConnection connection,
		@Nullable Comparable incrLoadMarker );

	/**
	 * Columns keep the order of the schema fields, one column per field.
	 */
	protected List< ? extends IOlapBuilderDataColumnDef > toColumns( FieldList fields ) {
		final List< OlapBuilderDataColumn > cols = new ArrayList<>();
		for( Field field : fields ) {
			cols.add( toColumn( field ) );
		}
		return cols;
	}

	private OlapBuilderDataColumn toColumn( Field field ) {
		final StandardSQLTypeName type = field.getType().getStandardType();
		// type.toString() yields the standard name, such as TIME or DATE. These are the strings
		// that setupIncrLoadRestrictionValue compares getTableType against.
		return new OlapBuilderDataColumn( toColumnType( type ), type.toString(), field.getName() );
	}

	/**
	 * Any standard type not listed here, for example a nested or repeated type, falls through to
	 * JAVA_OBJECT.
	 */
	private OlapBuilderInputType toColumnType( StandardSQLTypeName type ) {
		switch( type ) {
			case GEOGRAPHY:
			case STRING:
				return OlapBuilderInputType.STRING;
			case INT64:
				return OlapBuilderInputType.LONG;
			case NUMERIC:
			case FLOAT64:
				return OlapBuilderInputType.DOUBLE;
			case BOOL:
				return OlapBuilderInputType.BOOLEAN;
			case DATETIME:
			case TIMESTAMP:
				return OlapBuilderInputType.DATETIME;
			case DATE:
				return OlapBuilderInputType.DATE;
			// TIME columns are handled as a long number of microseconds of the day, which is the
			// unit setupIncrLoadRestrictionValue assumes for numeric TIME markers.
			case TIME:
				return OlapBuilderInputType.LONG;
		}
		return OlapBuilderInputType.JAVA_OBJECT;
	}

	@Nullable
	public Integer getWaitTime() {
		return ( ( OlapBuilderGoogleBigqueryDataSource ) getDataSource() ).getWaitTime();
	}

	/**
	 * Produces "column > value" for the configured incremental column. The marker must be
	 * non-null, since its class is logged. The column must be among the selected columns, since
	 * its table type is read.
	 */
	protected String setupIncrLoadRestriction( String tableNameQ, Comparable incrLoadMarker ) {
		final String columnName = getIncrementalLoadColumnName();
		final IOlapBuilderDataColumnDef columnDef = getSelectedColumn( columnName );
		final String columnTableType = columnDef.getTableType();
		final String restriction =
			columnName + " > " + setupIncrLoadRestrictionValue( tableNameQ, incrLoadMarker );

		OlapLoggers.BUILDER_GOOGLE.debug(
			String.format( "[big-query] table [%s] setup incr. load restriction [%s] " +
					"[marker:%s] [marker-class:%s] [col-type:%s]", tableNameQ, restriction, incrLoadMarker,
				incrLoadMarker.getClass().getName(), columnTableType ) );
		return restriction;
	}

	/**
	 * Renders the marker as a BigQuery literal for the incremental column's type. If no case
	 * matches, the marker's own string form is used, which suits numbers and column types not
	 * listed here.
	 */
	protected String setupIncrLoadRestrictionValue( String tableNameQ, Comparable incrLoadMarker ) {
		final String columnName = getIncrementalLoadColumnName();
		final IOlapBuilderDataColumnDef columnDef = getSelectedColumn( columnName );
		final String columnTableType = columnDef.getTableType();

		String restriction = "" + incrLoadMarker;
		// A marker of 3600000000 microseconds becomes 3600000000000 nanoseconds, that is 01:00. It
		// is wrapped in a DATETIME on a fixed date so that TIME() keeps only the time part.
		if( incrLoadMarker instanceof Number && "TIME".equals( columnTableType ) ) {
			// the marker holds microseconds of the day
			final LocalTime time = LocalTime.ofNanoOfDay( 1000L * ( ( Number ) incrLoadMarker ).longValue() );
			restriction = "TIME(DATETIME \"2020-01-01 " + time + "\")";
		} else if( incrLoadMarker instanceof LocalDateTime && "TIMESTAMP".equals( columnTableType ) ) {
			final DateTimeFormatter dateTimeF =
				new DateTimeFormatterBuilder().append( ISODateTimeFormat.date() ).appendLiteral( " " ).append( ISODateTimeFormat.time() ).toFormatter();

			final String dateTime = dateTimeF.print( ( LocalDateTime ) incrLoadMarker );
			restriction = "TIMESTAMP(\"" + dateTime + "\")";
		} else if( incrLoadMarker instanceof LocalDateTime && "DATETIME".equals( columnTableType ) ) {
			final DateTimeFormatter dateTimeF =
				new DateTimeFormatterBuilder().append( ISODateTimeFormat.date() ).appendLiteral( " " ).append( ISODateTimeFormat.time() ).toFormatter();

			final String dateTime = dateTimeF.print( ( LocalDateTime ) incrLoadMarker );
			restriction = "DATETIME(TIMESTAMP \"" + dateTime + "\")";
		} else if( incrLoadMarker instanceof LocalDate && "DATE".equals( columnTableType ) ) {
			final LocalDate date = ( LocalDate ) incrLoadMarker;
			restriction = "DATE(" + date.getYear() + "," + date.getMonthOfYear() + "," + date.getDayOfMonth() +
				")";
		}

		OlapLoggers.BUILDER_GOOGLE.debug(
			String.format( "[big-query] table [%s] setup incr. load restriction value [%s] " +
					"[marker:%s] [marker-class:%s] [col-type:%s]", tableNameQ, restriction, incrLoadMarker,
				incrLoadMarker.getClass().getName(), columnTableType ) );
		return restriction;
	}
}
