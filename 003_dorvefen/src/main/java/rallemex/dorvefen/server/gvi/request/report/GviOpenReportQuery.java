/*
 * Loads a report definition by UUID or name and answers with one text cell holding its identity,
 * raw JSON, layers and snapshot, plus its folder when that lies below the report root. The
 * constructor turns a missing UUID or name into an empty string. Both are recorded as request
 * details, then normalised by resolveRelativePath, which rejects a non-empty input that normalises
 * to nothing. The repository resolves the definition from both paths, and its file is read without
 * a size cap and disposed at once. The reply is assembled by hand, with the definition JSON,
 * layers and snapshot inserted unquoted.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.io.CdStringWriter;
import rallemex.common.utils.CdPathUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDocFile;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

import org.jetbrains.annotations.Nullable;

// ---------------------------------------------------------------
public class GviOpenReportQuery
	extends GviAbstractReportQuery
{
	/**
	 * Never null after construction; an absent UUID is held as an empty string.
	 */
	private final String reportUuid;
	private final String reportName;

	// -----------------------------------------------------------
	public GviOpenReportQuery( DataSourceParameters dsParameters, String uuid, @Nullable String reportUuid, @Nullable String reportName )
	{
		super( dsParameters, uuid );
		// Null and empty both become "", so the detail entries print n/a and resolveRelativePath
		// hands the value back untouched.
		this.reportName = CdStringUtils.isNotEmpty( reportName ) ? reportName : "";
		this.reportUuid = CdStringUtils.isNotEmpty( reportUuid ) ? reportUuid : "";
	}

	@Override
	public String getUserFriendlyTypeName()
	{
		return "GVI Open Report";
	}

	@Override
	protected void assertAccessRights( OlapRoleApplicationPermissions perms )
	  throws OlapRoleAuthorizationException
	{
		assertReadAccess( perms );
	}

	@Override
	protected GviResponse doExecute( GviQueryContext queryContext ) 
    throws OlapDocsErrorException, TypeMismatchException
	{
		IOlapDocsRequestContext 	repositoryContext = createRepositoryContext( queryContext );

		OlapDocsRepository 				repository = getDocsRepository( queryContext );
		OlapEngineRequestContext 	olapEngineRequestContext = queryContext.getOlapEngineRequestContext();

		String		reportNameR;
		String		reportUuidR;

		// Resolve input params
		olapEngineRequestContext.onDetailAdded( "Report Name", CdStringUtils.isNotEmpty( this.reportName ) ? this.reportName : "n/a" );
		olapEngineRequestContext.onDetailAdded( "Report UUID", CdStringUtils.isNotEmpty( this.reportUuid ) ? this.reportUuid : "n/a" );

		// Both values go through the same normalisation. An empty input stays empty, and a
		// non-empty input that normalises to empty throws REPORT_PATH_INVALID.
		reportNameR = resolveRelativePath( this.reportName );
		reportUuidR = resolveRelativePath( this.reportUuid );

		// Start operation
		if ( OlapLoggers.DOC_REPOSITORY.isDebugEnabled() )
			OlapLoggers.DOC_REPOSITORY.debug( "[docs] opening report name [" + this.reportName + "] [N:" + reportNameR + "]" );
		// Each debug message is built only when debug logging is on, avoiding the string
		// concatenation otherwise.
		if ( OlapLoggers.DOC_REPOSITORY.isDebugEnabled() )
			OlapLoggers.DOC_REPOSITORY.debug( "[docs] opening report UUID [" + this.reportUuid + "] [N:" + reportUuidR + "]" );

		// Both paths are built even when one input is empty; getReportDefinition decides which of
		// them identifies the report.
		OlapPath 						uuidPath = OlapPath.createFromUUID( reportUuidR );
		OlapPath 						namePath = OlapPath.createFromSimplePath( reportNameR );
		OlapDocsDashboardDoc 		doc = repository.getReportDefinition( repositoryContext, uuidPath, namePath );

		// Print result
		DataTable table = new DataTable();
		table.addColumn( new ColumnDescription( "report-info", ValueType.TEXT, "Report Info." ) );

		TableRow					row = new TableRow();
		OlapDocsDocFile 	docFile = doc.getDocFile();
    CdStringWriter		json;
		try
		{
			// Integer.MAX_VALUE lifts the size cap that the file query applies, so the whole
			// definition is read.
			json = docFile.getContentAsString( Integer.MAX_VALUE );
		}
		finally
		{
			// The document file is disposed even when reading it fails; the reply below no longer
			// needs it.
			docFile.dispose();
		}
		// Layers and snapshot come from the doc object itself, so reading them after the file is
		// disposed does not involve docFile.
		String						layerJson = doc.getLayer();
		String						snapshotJson = doc.getSnapshot();


		StringBuilder			sb = new StringBuilder();
		sb.append( "{" );
		final String reportName = doc.getReportName();
		final String reportUuid = doc.getReportUuid();
		final String reportPath = doc.getReportPath();
		final String permaLink = doc.getPermaLink();
		sb.append( key( "reportName" ) ).append( ":" ).append( str( reportName ) ).append( "," );
		sb.append( key( "reportPath" ) ).append( ":" ).append( str( reportPath ) ).append( "," );
		sb.append( key( "reportUuid" ) ).append( ":" ).append( str( reportUuid ) ).append( "," );
		sb.append( key( "reportPermaLink" ) ).append( ":" ).append( str( permaLink ) ).append( "," );
		// The definition is appended raw, not through str, so it is embedded as a nested value.
		// The reply stays well formed only if this text is itself valid JSON.
		sb.append( key( "reportJson" ) ).append( ":" ).append( json.toString() ).append( "," );
		// Empty layers or snapshot are written as an empty string literal so the object keeps a
		// value for the key. Non-empty ones are appended raw, like the definition.
		sb.append( key( "reportLayersJson" ) ).append( ":" ).append( CdStringUtils.isEmpty( layerJson ) ? "\"\"" : layerJson ).append( "," );
		sb.append( key( "reportSnapshotJson" ) ).append( ":" ).append( CdStringUtils.isEmpty( snapshotJson ) ? "\"\"" : snapshotJson );

		OlapDocsLabelPath parentPath = doc.getParentPath();
		// The parent path is made relative to the report root data. The folder entries are added
		// only when that leaves at least one element, each with its own leading comma.
		OlapDocsLabelPath parentPathFromRoot = repository.getParentPathFromReportRootData( repositoryContext, parentPath );
		if ( parentPathFromRoot.size() > 0 )
		{
			String reportFolderUuid = parentPathFromRoot.toUUID();
			String reportFolderPath = parentPathFromRoot.toSimplePath();

			sb.append( "," ).append( key( "reportFolderUuid" ) ).append( ":" ).append( str( reportFolderUuid ) );
			sb.append( "," ).append( key( "reportFolderPath" ) ).append( ":" ).append( str( reportFolderPath ) );
		}
		sb.append( "}" );

		row.addCell( sb.toString() );
		table.addRow( row );

		return new GviDataTableResponse( queryContext, dsParameters, table );
	}


	// P R I V A T E

	// -----------------------------------------------------------
	@Nullable
	private String resolveRelativePath( @Nullable String path )
	  throws OlapDocsErrorException
	{
		// Null or empty is returned as it came, so an absent UUID or name reaches the OlapPath
		// factories as an empty string.
		if ( CdStringUtils.isEmpty( path ) )
			return path;

		// Normalisation is left to CdPathUtils. If it yields nothing from a non-empty input, the
		// request fails with REPORT_PATH_INVALID naming the original input.
		String relativePath = CdPathUtils.normalize( path );
		if ( CdStringUtils.isEmpty( relativePath ) )
			throw new OlapDocsErrorException( OlapDocsErrorCode.REPORT_PATH_INVALID, path );

		return relativePath;
	}
}
