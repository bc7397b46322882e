/*
 * Moves or renames a report definition and answers with one text cell describing the result, or
 * with a confirmation table when the target name is already taken. The constructor normalises an
 * empty target name or folder UUID to null. doExecute turns the inputs into OlapPath values, asks
 * the repository to move the definition and syncs discussions from the old report UUID to the
 * label's UUID. It adds the folder UUID and path when the parent path relative to the report root
 * is not empty. A REPORT_RENAME_EXISTING failure becomes a confirmation request; every other
 * repository error propagates.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDashboardLabel;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsLabelPath;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.server.gvi.request.common.errors.GviErrorCode;

import org.jetbrains.annotations.Nullable;

// ---------------------------------------------------------------
public class GviMoveReportQuery
	extends GviAbstractReportQuery
{
	/**
	 * Passed unchanged to moveReportDefinition; what it does with an existing target is decided
	 * there.
	 */
	private final boolean overwrite;
	private final String reportUuid;
	@Nullable
	private final String toReportName;
	@Nullable
	private final String toReportFolderUuid;

	// -----------------------------------------------------------
	public GviMoveReportQuery( DataSourceParameters dsParameters
									, String uuid
									, boolean overwrite
									, String reportUuid
									, @Nullable String toReportName
									, @Nullable String toReportFolderUuid )
	{
		super( dsParameters, uuid );

		this.overwrite = overwrite;
		this.reportUuid = reportUuid;
		// Empty values become null so doExecute only has to test for null. A null name or folder
		// reaches the repository as a null OlapPath.
		this.toReportName = CdStringUtils.isNotEmpty( toReportName ) ? toReportName : null;
		this.toReportFolderUuid = CdStringUtils.isNotEmpty( toReportFolderUuid ) ? toReportFolderUuid : null;
	}

	@Override
	public String getUserFriendlyTypeName()
	{
		return "GVI Rename Report";
	}

	@Override
	protected void assertAccessRights( OlapRoleApplicationPermissions perms )
	  throws OlapRoleAuthorizationException
	{
		assertWriteAccess( perms );
	}

	@Override
	protected GviResponse doExecute( GviQueryContext queryContext )
    throws OlapDocsErrorException, TypeMismatchException
	{
		// Resolve input params
		OlapPath reportUUID = OlapPath.createFromUUID( reportUuid );
		// The target name is read as a simple path and the target folder as a UUID; either stays
		// null when the request left it empty.
		OlapPath toReportNAME = toReportName != null ? OlapPath.createFromSimplePath( toReportName ) : null;
		OlapPath toReportFolderUUID = toReportFolderUuid != null ? OlapPath.createFromUUID( toReportFolderUuid ) : null;

		// Start operation
		try
		{
			IOlapDocsRequestContext repositoryContext = createRepositoryContext( queryContext );
			OlapDocsRepository repository = getDocsRepository( queryContext );
			// The returned label describes the report at its new place; its caption, UUID and
			// permalink fill the reply.
			OlapDocsDashboardLabel reportLabel = repository.moveReportDefinition( repositoryContext, overwrite, reportUUID, toReportNAME, toReportFolderUUID );
			// Discussions keyed by the old report UUID are moved to the label's UUID. A null
			// outcome drops the discussions entry.
			Boolean discsSynchronized = syncDiscussions( queryContext, reportUuid, reportLabel.getLabelUuid() );

			// Print result
			DataTable table = new DataTable();
			table.addColumn( new ColumnDescription( "report-info", ValueType.TEXT, "Report Info." ) );

			TableRow			row = new TableRow();
			StringBuilder	sb = new StringBuilder();
			sb.append( "{" );
			if ( discsSynchronized != null )
				sb.append( key( "discussions" ) ).append( ":" ).append( discsSynchronized ).append( "," );
			sb.append( key( "reportName" ) ).append( ":" ).append( str( reportLabel.getLabelCaption() ) ).append( "," );
			sb.append( key( "reportUuid" ) ).append( ":" ).append( str( reportLabel.getLabelUuid() ) ).append( "," );
			// The permalink entry ends without a comma, so the optional folder entries below each
			// start with their own leading comma.
			sb.append( key( "reportPermaLink" ) ).append( ":" ).append( str( reportLabel.getPermaLink() ) );

			OlapDocsLabelPath parentPath = reportLabel.getParentPath();
			// The label's parent path is re-expressed relative to the report root data. The two
			// folder entries are added only when that leaves at least one element.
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
		catch (OlapDocsErrorException ex)
		{
			// Only a clash with an existing report name is handled. It is answered with a table
			// built from the requested target name instead of an error.
			if ( ex.isCausedBy( OlapDocsErrorCode.REPORT_RENAME_EXISTING ))
			{
				try
				{
					DataTable dtable = askForConfirmation( toReportName );
					return new GviDataTableResponse( queryContext, dsParameters, dtable );
				}
				catch (TypeMismatchException unlikely)
				{
					// Building the confirmation table is declared to fail only with a type
					// mismatch. That case is sent back as an internal error response instead of
					// being thrown.
					return asError( dsParameters, new GviError( GviErrorCode.INTERNAL_ERROR, unlikely.getMessage() ) );
				}
			}
			// Any repository error other than the name clash is rethrown unchanged to the caller.
			throw ex;
		}
	}
}
