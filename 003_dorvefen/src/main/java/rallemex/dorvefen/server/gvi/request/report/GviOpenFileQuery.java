/*
 * Reads a document file from the docs repository and answers with one text cell holding its
 * caption, UUID, content, a size-overflow flag and whether it is writable. fixFileNameForLookup
 * strips a known URL prefix from the requested name before lookup. The entity found must exist and
 * be a document, otherwise DOC_FILE_IO_ERROR is thrown with the reason "missing" or "type
 * mismatch". Content is read up to the server's configured size limit for visualisation. The
 * document file is disposed in a finally block, whether the reply is built or reading fails.
 */
package rallemex.dorvefen.server.gvi.request.report;

import com.google.visualization.datasource.base.DataSourceParameters;
import com.google.visualization.datasource.base.TypeMismatchException;
import com.google.visualization.datasource.datatable.ColumnDescription;
import com.google.visualization.datasource.datatable.DataTable;
import com.google.visualization.datasource.datatable.TableRow;
import com.google.visualization.datasource.datatable.value.ValueType;

import rallemex.common.io.CdStringWriter;
import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDoc;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsDocFile;
import rallemex.dorvefen.gwt.server.reporting.model.OlapDocsEntity;
import rallemex.dorvefen.gwt.server.reporting.repository.IOlapDocsRequestContext;
import rallemex.dorvefen.gwt.server.reporting.repository.OlapDocsRepository;
import rallemex.dorvefen.server.configuration.DorveFenServerProperties;
import rallemex.dorvefen.server.gvi.request.common.GviDataTableResponse;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;

// ---------------------------------------------------------------
public class GviOpenFileQuery
	extends GviAbstractReportQuery
{
	/**
	 * The name or URL as sent by the client. Only the lookup uses the stripped form; error
	 * messages report this original value.
	 */
	private final String fileName;


	// -----------------------------------------------------------
	public GviOpenFileQuery( DataSourceParameters dsParameters, String uuid, String fileName )
	{
		super( dsParameters, uuid );
		this.fileName = fileName;
	}

	@Override
	public String getUserFriendlyTypeName()
	{
		return "GVI Get File";
	}

	@Override
	protected void assertAccessRights( OlapRoleApplicationPermissions perms )
	  throws OlapRoleAuthorizationException
	{
		// Opening only reads the repository, so read access is enough.
		assertReadAccess( perms );
	}

	@Override
	protected GviResponse doExecute( GviQueryContext queryContext )
    throws OlapDocsErrorException, TypeMismatchException
	{
		DataTable									table = new DataTable();

		IOlapDocsRequestContext 		repReqCtxt = createRepositoryContext( queryContext );
		OlapDocsRepository 				repository = getDocsRepository( queryContext );
		// Lookup is by URL, after any leading doc or report prefix has been removed.
		OlapDocsEntity							entity = repository.retrieveEntityByUrl( repReqCtxt, fixFileNameForLookup( fileName ));
		if ( entity == null )
      throw new OlapDocsErrorException( OlapDocsErrorCode.DOC_FILE_IO_ERROR, fileName, "missing" );
		// The pattern binding yields doc. docFile is therefore taken only from an entity known to
		// be a document; any other entity kind fails with the reason "type mismatch".
		if ( !(entity instanceof OlapDocsDoc doc) )
      throw new OlapDocsErrorException( OlapDocsErrorCode.DOC_FILE_IO_ERROR, fileName, "type mismatch" );

		OlapDocsDocFile 					docFile = doc.getDocFile();
	    // The try begins right after docFile is obtained, so dispose runs whatever happens while
	    // reading the content or building the reply.
	    try
	    {
        DorveFenServerProperties properties = queryContext.getServerProperties();
        int									maxLen = properties.getMaxFileSizeForGuiVisualization();
        // Content is capped at maxLen from the server properties. The writer's isMaxSizeExceeded
        // is passed on as fileMaxSizeExceeded so the client can tell the content may be cut short.
        CdStringWriter 				content = docFile.getContentAsString( maxLen );

				table.addColumn( new ColumnDescription( "file-info", ValueType.TEXT, "File Info." ) );

				TableRow			row = new TableRow();
				StringBuilder	sb = new StringBuilder();
				sb.append( "{" );
				sb.append( key( "fileName" ) ).append( ":" ).append( str( doc.getDocCaption() ) ).append( "," );
				sb.append( key( "fileUuid" ) ).append( ":" ).append( str( doc.getDocUuid() ) ).append( "," );
				// The content goes through str, unlike the report JSON in the open-report query,
				// so it is sent as a string value rather than nested data.
				sb.append( key( "fileContent" ) ).append( ":" ).append( str( content.toString() ) ).append( "," );
				sb.append( key( "fileMaxSizeExceeded" ) ).append( ":" ).append( content.isMaxSizeExceeded() ).append( "," );
				// Writability is the negation of the entity's read-only flag.
				sb.append( key( "fileReadWrite" ) ).append( ":" ).append( !entity.isReadOnly() );
				sb.append( "}" );

				row.addCell( sb.toString() );
				table.addRow( row );

				return new GviDataTableResponse( queryContext, dsParameters, table );
			}
    	finally
	    {
		    docFile.dispose();
			}
	}


	// P R I V A T E

	// -----------------------------------------------------------
	private static String fixFileNameForLookup( String fileName )
	{
		// Only the first matching prefix is removed, and only from the start. For example,
		// "/dorveFen/doc/a/b.txt" becomes "a/b.txt"; a name with neither prefix is returned as it
		// came.
		if ( fileName.startsWith( "/dorveFen/doc/" ) )
			fileName = fileName.substring( "/dorveFen/doc/".length() );
		else if ( fileName.startsWith( "/dorveFen/report/" ) )
			fileName = fileName.substring( "/dorveFen/report/".length() );
		return fileName;
	}
}
