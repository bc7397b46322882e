/*
 * Moves a report folder in the docs repository and answers with a single text cell that holds a
 * hand-built object describing the moved folder. The constructor stores the destination and source
 * folder UUIDs, each with its companion string. assertAccessRights demands write access. doExecute
 * asks the repository to do the move, then moves discussions from the source UUID to the UUID of
 * the returned node. It then wraps the object text in a one-column, one-row data table using the
 * inherited key and str helpers.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.gwt.server.reporting.repository.reporting.OlapDocsReportNode;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

// ---------------------------------------------------------------
public class GviMoveReportFolderQuery
	extends GviAbstractReportQuery
{
	/**
	 * Destination folder UUID. It becomes an OlapPath only when doExecute runs, so a malformed
	 * value fails at execution time, not at construction.
	 */
	private final String toUuid;
	/**
	 * Passed unchanged to moveReportFolder right after the destination path.
	 */
	private final String toNameError;
	/**
	 * Source folder UUID. Besides being the move source, it is the old identity that
	 * syncDiscussions maps onto the moved node's UUID.
	 */
	private final String fromUuid;
	private final String fromNameError;

	// -----------------------------------------------------------
	public GviMoveReportFolderQuery( DataSourceParameters dsParameters, String uuid
									, String toUuid, String toNameError
									, String fromUuid, String fromNameError )
	{
		super( dsParameters, uuid );
		this.toUuid = toUuid;
		this.toNameError = toNameError;
		this.fromUuid = fromUuid;
		this.fromNameError = fromNameError;
	}

	@Override
	public String getUserFriendlyTypeName()
	{
		return "GVI Move Report Folder";
	}

	@Override
	protected void assertAccessRights( OlapRoleApplicationPermissions perms )
	  throws OlapRoleAuthorizationException
	{
		// The move changes the repository, so write permission is required rather than read.
		assertWriteAccess( perms );
	}

	@Override
	protected GviResponse doExecute( GviQueryContext queryContext ) 
    throws OlapDocsErrorException, TypeMismatchException
	{
		IOlapDocsRequestContext repositoryContext = createRepositoryContext( queryContext );
		OlapDocsRepository repository = getDocsRepository( queryContext );
		// The returned node describes the folder at its new place; its uuid, path and name are all
		// taken from here for the reply.
		OlapDocsReportNode node = repository.moveReportFolder( repositoryContext,
																 OlapPath.createFromUUID( toUuid ),
																 toNameError,
																 OlapPath.createFromUUID( fromUuid ),
																 fromNameError );
		// Discussions keyed by the source UUID are re-keyed to node.uuid. When this yields null,
		// the discussions entry is left out of the reply entirely.
		Boolean discsSynchronized = syncDiscussions( queryContext, fromUuid, node.uuid );

		// Print result
		DataTable table = new DataTable();
		table.addColumn( new ColumnDescription( "folder-info", ValueType.TEXT, "Folder Info." ) );

		TableRow			row = new TableRow();
		StringBuilder	sb = new StringBuilder();

		// The optional discussions entry carries its own trailing comma, so path, name and uuid
		// always follow in a well-formed sequence whether or not it is present.
		sb.append( "{" );
		if ( discsSynchronized != null )
			sb.append( key( "discussions" ) ).append( ":" ).append( discsSynchronized ).append( "," );
		sb.append( key( "path" ) ).append( ":" ).append( str( node.path ) ).append( "," );
		sb.append( key( "name" ) ).append( ":" ).append( str( node.name ) ).append( "," );
		sb.append( key( "uuid" ) ).append( ":" ).append( str( node.uuid ) );
		sb.append( "}" );

		row.addCell( sb.toString() );
		table.addRow( row );

		// The table is handed back inside a data table response built from the same query context
		// and data source parameters.
		return new GviDataTableResponse( queryContext, dsParameters, table );
	}
}
