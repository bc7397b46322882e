/*
 * Loads role definitions from a fixed file in the resolved roles directory, hands them to the
 * permissions service, and answers the XMLA execute request with a list of error messages that is
 * empty on success. doExecuteOlapEngineRequest unmarshals first and applies second. A failure in
 * either stage goes to one of the onError overloads, which build OlapContextualError lists and end
 * in the list overload for logging, status reporting and the reply. Success and error outcomes are
 * both returned as a normal execute response, built by reply in the format the request asks for.
 * The prepare path skips both stages and returns the empty success reply.
 */
package rallemex.xmla.server.dorvefen.server.message.execute;

import rallemex.common.utils.CdIoUtils;
import rallemex.common.xml.CdXmlUtils;
import rallemex.dorvefen.authorization.definition.role.OlapRoleDefinitions;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionError;
import rallemex.dorvefen.authorization.errors.OlapRoleDefinitionErrorCode;
import rallemex.dorvefen.contextual.OlapContextualBigException;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.directories.OlapDirectoriesResolved;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.context.OlapRuntimeContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.authorization.IOlapPermissionsService;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.xmla.model.mddataset.IXmlaMDDataSet;
import rallemex.xmla.model.message.execute.XmlaApplyPermissionsStatementCommandQuery;
import rallemex.xmla.model.rowset.IXmlaRowSet;
import rallemex.xmla.model.types.XmlaFormat;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;
import rallemex.xmla.server.dorvefen.server.message.XmlaResponse;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaErrorsMDDataSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaErrorsRowSet;
import rallemex.xmla.server.dorvefen.server.message.common.XmlaManagementApiQueryHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class XmlaApplyPermissionsStatementCommandQueryHandler
    extends XmlaManagementApiQueryHandler<XmlaApplyPermissionsStatementCommandQuery>
{
  @Override
  protected XmlaResponse doExecuteOlapEngineRequest( 
      final XmlaQueryContext context,
      final XmlaApplyPermissionsStatementCommandQuery request,
      final OlapEngineRequestContext requestContext )
  {
    // Unmarshall permissions from file, apply
    
    if (  OlapLoggers.AUTHORIZATION.isInfoEnabled() )
    {
      OlapLoggers.AUTHORIZATION.info( "[permissions] applying permissions : unmarshalling definitions" );
    }
    

    // The definitions path comes from the runtime context's resolved roles directory plus a fixed
    // file name, so no request property chooses which file is read.
    OlapRuntimeContext runtimeContext = requestContext.asRuntimeContext();
    OlapDirectoriesResolved directories = runtimeContext.getDirectoriesResolved();
    File roles = directories.getRolesDirectory();
    File definitions = new File( roles, "dorveFenRoles.icc-roles" );
    
    // Stays null only when unmarshalling throws, and that case returns before the value is used.
    OlapRoleDefinitions roleDefinitions = null;
    
    // The stream comes from CdIoUtils.createInputStreamBOM with UTF-8 and the reader decodes the
    // same charset; try-with-resources closes both even when unmarshalling throws.
    try( final InputStream in = CdIoUtils.createInputStreamBOM( definitions, "UTF-8" );
         final Reader reader = new BufferedReader( new InputStreamReader( in, "UTF-8" ) ); ) 
    {
      // The cast expects the unmarshalled root to be an OlapRoleDefinitions; a parse failure or a
      // failed cast both land in the catch below.
      roleDefinitions = ( OlapRoleDefinitions )CdXmlUtils.unmarshall( definitions, reader, new Class<?>[] { OlapRoleDefinitions.class } );
    }
    catch( Exception ex )
    {
      OlapLoggers.AUTHORIZATION.error( "[permissions] could not unmarshall role definitions", ex );
      
      // Uses the exception overload, so the reply carries the generic setup error plus either the
      // exception's contextual errors or its toString text.
      return onError( context, request, ex );
    }
    
    if ( OlapLoggers.AUTHORIZATION.isInfoEnabled() )
    {
      OlapLoggers.AUTHORIZATION.info( "[permissions] applying unmarshalled permissions" );
    }
    
    try 
    {
      IOlapPermissionsService service = context.getRolePermissionsService();
      
      // A false return reports failure without an exception; that case gets only the generic setup
      // error, with no detail from the service.
      boolean bApplied = service.applyPermissions( requestContext, roleDefinitions );
      
      if ( !bApplied )
      {
        OlapLoggers.AUTHORIZATION.info( "[permissions] applying permissions error(s)" );
        
        return onError( context, request );
      }
      else 
      {
        return onSuccess( context, request );
      }
    }
    catch( Exception ex )
    {
      // Exceptions thrown by the service, including OlapContextualBigException, take the same
      // exception path as unmarshalling failures.
      OlapLoggers.AUTHORIZATION.error( "[permissions] could not apply role definitions", ex );
      
      return onError( context, request, ex );
    }
  }
  
  @Override
  protected XmlaResponse doExecuteOlapEngineRequestForPrepare(
      XmlaQueryContext context,
      XmlaApplyPermissionsStatementCommandQuery request,
      OlapEngineRequestContext requestContext )
  {
    // Prepare answers success with an empty message list without reading the file or changing
    // permissions.
    return onSuccess( context, request );
  }

  
  /**
   * Builds the single generic APPLICATIONS_PERMISSIONS_SETUP_ERROR for the case where the service
   * reported failure only through its return value.
   */
  private XmlaResponse onError( XmlaQueryContext context,
                                XmlaApplyPermissionsStatementCommandQuery request )
  {
    List<OlapContextualError> errors = new ArrayList<>();
    
    errors.add( new OlapRoleDefinitionError( OlapRoleDefinitionErrorCode.APPLICATIONS_PERMISSIONS_SETUP_ERROR, new Serializable[0] ) );
    
    return onError( context, request, errors );
  }


  /**
   * Starts with the generic setup error, then appends the errors carried by an
   * OlapContextualBigException, or else one UNEXPECTED_ERROR whose argument is ex.toString().
   * Example: an IOException while reading gives two errors here, and three once the list overload
   * prepends the request UUID entry.
   */
  private XmlaResponse onError( XmlaQueryContext context,
                                XmlaApplyPermissionsStatementCommandQuery request, 
                                Exception ex )
  {
    List<OlapContextualError> errors = new ArrayList<>();
    
    errors.add( new OlapRoleDefinitionError( OlapRoleDefinitionErrorCode.APPLICATIONS_PERMISSIONS_SETUP_ERROR, new Serializable[0] ) );
    
    if ( ex instanceof OlapContextualBigException )
    {
      errors.addAll( ( ( OlapContextualBigException )ex ).getErrors() );
    }
    else 
    {
      errors.add( new OlapRoleDefinitionError( OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, new Serializable[] { ex.toString() } ) );
    }
    
    return onError( context, request, errors );
  }
  

  private XmlaResponse onError( XmlaQueryContext context,
                                XmlaApplyPermissionsStatementCommandQuery request, 
                                List<OlapContextualError> errors )
  {
    OlapEngineRequestContext engineContext = context.getOlapEngineRequestContext();
    
    // Inserts an UNEXPECTED_ERROR entry holding the request client UUID at index 0 of the caller's
    // list, so it heads both the log and the reply; an empty list stays empty and yields the same
    // reply as success.
    if ( !errors.isEmpty() )
    {
      errors.add( 0, new OlapRoleDefinitionError( OlapRoleDefinitionErrorCode.UNEXPECTED_ERROR, 
                                                  new Serializable[] { "[request-uuid] " + context.getOlapEngineRequestContext().getRequestClientUUID() } ) );
    }
    
    List<String> messages = new ArrayList<>();
    
    for( OlapContextualError error : errors )
    {
      // Each error is rendered to a full message through the engine context's babylon service;
      // these strings are both logged and returned to the client.
      messages.add( error.asFullMessage( engineContext.getBabylonService() ) );
    }
    
    OlapLoggers.AUTHORIZATION.error( "[permissions] error(s)" );
    
    for( String error : messages )
    {
      OlapLoggers.AUTHORIZATION.error( "- " + error );
    }
    
    DorveFenRequestStatusManager statusManager = context.getRequestStatusManager();
    
    // The status manager receives the error objects keyed by the request client UUID, while the
    // client receives the rendered strings.
    statusManager.onRequestErrors( engineContext.getRequestClientUUID(), errors );

    return reply( context, request, messages );
  }
  

  private XmlaResponse onSuccess( XmlaQueryContext context, XmlaApplyPermissionsStatementCommandQuery request )
  {
    return reply( context, request, Collections.emptyList() );
  }  
  
  
  /**
   * Only the Multidimensional format gets an MDDataSet; every other format falls back to a row
   * set, so no format makes this reply throw.
   */
  private XmlaResponse reply( XmlaQueryContext context, XmlaApplyPermissionsStatementCommandQuery request, List<String> errors )
  {
    IXmlaRowSet xmlaResult;
    
    if ( request.getActualFormat() == XmlaFormat.Multidimensional  )
    {
      IXmlaMDDataSet xmlaResult2 = new XmlaErrorsMDDataSet( errors );
      
      return new XmlaExecuteMDDataSetResponse( request.getSessionId(), request, xmlaResult2 );
    }
    else 
    {
      xmlaResult = new XmlaErrorsRowSet( errors );
      
      return new XmlaExecuteRowSetResponse( request.getSessionId(), request, xmlaResult );
    }
  }
}
