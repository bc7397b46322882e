/*
 * Wraps one GVI query as a server request, either parsing it from an HTTP request's parameters or
 * taking an already parsed query and parameters with no HTTP objects. Its getters expose the
 * query's type, kind, schema and named properties, plus CSRF tokens taken from the print job, the
 * session principal or the request header. Scheduling runs in two steps.
 * unsafeSetupTaskSchedulingInfo checks authorization and picks a schema access lock mode: for MDX
 * queries it compiles the MDX and asks the compiled statement, and for other queries it uses the
 * query's write and schema flags. setupTasks then adds a single SingleTask, which reads that mode
 * when it is constructed, so the mode must be set first.
 */
package rallemex.dorvefen.server.request.request.gvi;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.programming.CdProgrammingException;
import rallemex.common.gvi.GviConstants;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatusPhase;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.mdx.ICompilationInfo;
import rallemex.dorvefen.olap.component.mdx.OlapEngineMdxHelper;
import rallemex.dorvefen.olap.entity.properties.cell.OlapIntrinsicCellProperties;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.select.IExecuteStatementInstr;
import rallemex.dorvefen.olap.goodies.debugger.OlapMdxDebugNodeCollector;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.principal.OlapPrincipal;
import rallemex.dorvefen.request.log.OlapChattyRequest;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.request.request.DorveFenRequestCategory;
import rallemex.dorvefen.request.request.DorveFenRequestKind;
import rallemex.dorvefen.request.request.DorveFenRequestType;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLock;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.gvi.request.common.GviQueryContext;
import rallemex.dorvefen.server.gvi.request.common.GviQueryKind;
import rallemex.dorvefen.server.gvi.request.common.GviResponse;
import rallemex.dorvefen.server.gvi.request.executemdx.GviExecuteMdxQuery;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParser;
import rallemex.dorvefen.server.gvi.request.parser.GviQueryParserException;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintJob;
import rallemex.dorvefen.server.request.processor.print.DorveFenPrintServletHttpRequest;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequest;
import rallemex.dorvefen.server.request.task.DorveFenServerTask;

import java.util.List;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class DorveFenGviServerRequest
   extends DorveFenServerRequest<DorveFenGviServerRequest,DorveFenGviServerRequestReply,DorveFenGviServerRequestContext>
{
   /**
    * Null when the request was built by the parameters-and-query constructor; every method that
    * reads it then returns null or false.
    */
   @Nullable
   private final HttpServletRequest        httpRequest;
   /**
    * Also null for requests built without HTTP objects; getHttpResponse throws rather than
    * returning null.
    */
   @Nullable
   private final HttpServletResponse       httpResponse;
   private final DataSourceParameters      dsParams;
   private final DorveFenGviServerRequestParams gviQueryParams;
   private final GviQuery                  gviQuery;
   /**
    * Not final because it stays null until unsafeSetupTaskSchedulingInfo assigns it; SingleTask's
    * constructor reads it to build the schema lock.
    */
   private       DorveFenSchemaAccessLockMode schemaAccessLockMode;

   public DorveFenGviServerRequest( OlapRequestId       requestId,
                                  HttpServletRequest  httpRequest,
                                  HttpServletResponse httpResponse,
                                  DataSourceParameters dsParams
   )
      throws GviQueryParserException
   {
      super( requestId );

      this.httpRequest  = httpRequest;
      this.httpResponse = httpResponse;
      this.dsParams     = dsParams;

      // dsParams and gviQueryParams must be assigned before setupGviQuery runs, because that
      // method reads both fields.
      gviQueryParams = new DorveFenGviServerRequestParams( httpRequest );
      gviQuery = setupGviQuery( requestId );
   }

   /*
    *  Request without any underlying HTTP request/response.
    */
   public DorveFenGviServerRequest( OlapRequestId requestId,
                                  DorveFenGviServerRequestParams queryParams,
                                  GviQuery              query,
                                  DataSourceParameters  dsParams )
   {
      super( requestId );

      httpRequest  = null;
      httpResponse = null;
      this.dsParams = dsParams;

      gviQueryParams = queryParams;
      gviQuery = query;
   }

   /**
    * Throws for requests created without HTTP objects, so only callers that know an HTTP response
    * exists should call it.
    */
   public HttpServletResponse getHttpResponse()
   {
      if ( httpResponse == null )
      {
         throw new RuntimeException( "internal error : missing HTTP response" );
      }
      return httpResponse;
   }

   /**
    * Called from the constructor. It adds the client UUID as the uuid parameter, logs every
    * parameter, then parses the query from the data source parameters and the query parameters. It
    * throws GviQueryParserException when parsing fails.
    */
   protected GviQuery setupGviQuery( OlapRequestId requestId )
      throws GviQueryParserException
   {
      String uuid = requestId.getClientUUID();
      // addParamValue puts into a map, so this replaces any uuid value the client sent.
      gviQueryParams.addParamValue( GviConstants.Param.uuid.name(), uuid );

      gviQueryParams.log();
      return GviQueryParser.parseQuery( dsParams, gviQueryParams );
   }

/*---------- CSRF support ---------------------------------------------------------------------------------------------------------------------*/

   public boolean isWithoutCSRFTokenValidation()
   {
      // Only print-servlet requests skip validation; a null httpRequest fails instanceof, so
      // requests without HTTP objects return false.
      return httpRequest instanceof DorveFenPrintServletHttpRequest;
   }

   /**
    * Sources are tried in order: none without an HTTP request, then the print job's token, then
    * the token of the principal stored in an existing session. getSession(false) does not create a
    * session, so a request with no session or no principal returns null.
    */
   @Nullable
   public String getCSRFSessionToken()
   {
      if ( httpRequest == null ) { return null; }

      if ( httpRequest instanceof DorveFenPrintServletHttpRequest )
      {
         DorveFenPrintServletHttpRequest printRequest = (DorveFenPrintServletHttpRequest)httpRequest;
         DorveFenPrintJob job = printRequest.getPrintingJob();
         return job.getCSRFToken();
      }

      HttpSession session = httpRequest.getSession( false );
      if ( session != null )
      {
         OlapPrincipal principal = (OlapPrincipal)session.getAttribute( "dorveFen.principal" );
         if ( principal != null )
         {
            return principal.getCSRFToken();
         }
      }

      return null;
   }

   @Nullable
   public String getCSRFHeaderToken()
   {
      if ( httpRequest == null ) { return null; }

      // The header wins; a parameter of the same name is used only when CdStringUtils.isEmpty
      // reports the header empty.
      String token = httpRequest.getHeader( "X-CSRF-TOKEN" );
      if ( CdStringUtils.isEmpty( token ) )
      {
         token = gviQueryParams.getParamValue( "X-CSRF-TOKEN" );
      }
      return token;
   }

   public String toStringForCSRFError()
   {
      return gviQuery.getInternalTypeName() + ": " + (( httpRequest != null ) ? httpRequest.toString() : "");
   }

   @Override @Nullable
   public OlapChattyRequest isChattyRequest()
   {
      return gviQueryParams.isChattyRequest();
   }

   @Override @Nullable
   public OlapRequestVerbosity getVerbosity()
   {
      return gviQueryParams.getVerbosity();
   }

   public DorveFenRequestType getRequestType()
   {
      return gviQuery.getRequestType();
   }

   /**
    * Only noAutoCancel is recognized; any other name returns null, as the Long and String variants
    * below do for their own names.
    */
   @Nullable
   public Boolean getBooleanProperty( String name )
   {
      if ( GviConstants.Param.noAutoCancel.name().equals( name ) )
      {
         return gviQuery.isNoAutoCancel();
      }
      return null;
   }

   @Nullable
   public Long getLongProperty( String name )
   {
      if ( GviConstants.Param.timestamp.name().equals( name ) ) { return gviQuery.getTimestamp(); }
      return null;
   }

   @Nullable
   public String getProperty( String name )
   {
      if ( GviConstants.Param.windowUId.name().equals( name ) ) { return gviQuery.getWindowUid(); }
      if ( GviConstants.Param.widgetUId.name().equals( name ) ) { return gviQuery.getWidgetUid(); }
      return null;
   }

   @Nullable
   public String getSchema()
   {
      return gviQuery.getSchema();
   }

   @Nullable
   public String getMdxForCancelReport()
   {
      return gviQuery.getMdxForCancelReport();
   }

   /**
    * Returns null without an HTTP request even when the parameters would hold a locale, and maps
    * an empty value to null so the context does not try to build a Java locale from it.
    */
   @Nullable
   public String getLocale()
   {
      if ( httpRequest == null ) { return null; }

      String locale = GviQueryParser.getHttpParam( gviQueryParams, GviConstants.Param.locale );
      if ( CdStringUtils.isEmpty( locale ) )
      {
         return null;
      }
      return locale;
   }

   /**
    * Non-null only for print-servlet requests, where the UUID comes from the print job.
    */
   @Override @Nullable
   public String getPrintJobUUID()
   {
      if ( httpRequest instanceof DorveFenPrintServletHttpRequest )
      {
         DorveFenPrintServletHttpRequest pRequest = (DorveFenPrintServletHttpRequest)httpRequest;
         DorveFenPrintJob job = pRequest.getPrintingJob();
         return job.getUuid();
      }

      return null;
   }

   public boolean isUiMonitored()
   {
      return gviQuery.isMonitored();
   }

   public DorveFenRequestCategory getCategory()
   {
      return DorveFenRequestCategory.GVI;
   }

   public DorveFenRequestKind getKind()
   {
      GviQueryKind kind = gviQuery.getKind();
      // LOAD, MDX and SQL map one to one; every other query kind is reported as OTHER.
      switch ( kind )
      {
         case LOAD: return DorveFenRequestKind.LOAD;
         case MDX : return DorveFenRequestKind.MDX;
         case SQL : return DorveFenRequestKind.SQL;
         default  : return DorveFenRequestKind.OTHER;
      }
   }

   public String getInternalTypeName()
   {
      return gviQuery.getClass().getSimpleName();
   }

   @Override
   public String getTrackingInfo()
   {
      return gviQuery.getTrackingInfo();
   }

   public String getUserFriendlyTypeName()
   {
      return gviQuery.getUserFriendlyTypeName();
   }

   @Override
   public Logger getLogger()
   {
      return OlapLoggers.GVI_REQUEST;
   }

   @Override
   public String getLoggerInfo()
   {
      return "GVI request [...]";
   }

   /**
    * Throws CdProgrammingException instead of returning null, for callers that cannot go on
    * without a query.
    */
   public GviQuery getExistingGviQuery()
   {
      if ( gviQuery == null )
      {
         throw new CdProgrammingException( "internal error: missing GVI query" );
      }
      return gviQuery;
   }

   @Nullable
   public CdVersion getRequestVersion()
   {
      return ( gviQuery != null ) ? gviQuery.getVersion() : null;
   }

   public DataSourceParameters getDataSourceParams()
   {
      return dsParams;
   }

   /**
    * GVI requests are not schema life-cycle requests, so the life-cycle name, status and phase
    * hooks below all return null.
    */
   @Override
   public boolean isSchemaLifeCycle()
   {
      return false;
   }

   @Override
   protected String getSchemaLifeCycleName()
   {
      return null;
   }

   @Override
   protected OlapSchemaLifeCycleStatus getSchemaLifeCycleStatus( DorveFenGviServerRequestContext requestContext )
   {
      return null;
   }

   @Override
   protected OlapSchemaLifeCycleStatusPhase getSchemaLifeCycleStatusPhase( DorveFenGviServerRequestContext requestContext )
   {
      return null;
   }

   @Nullable
   private String getSchemaFromExistingQuery()
   {
      GviQuery gviQuery = getExistingGviQuery();
      return gviQuery.getSchema();
   }

   /**
    * newDefaults holds only when the query version is at least 8.0.0; a null version gives false,
    * so no DEFAULT_EX intrinsic properties are passed. Tidy evaluation is on only for an
    * execute-MDX query whose table format is tidy; other queries pass false and a null row limit.
    * Nothing is set when there is no query.
    */
   public void setupMdxRequestProperties( OlapEngineRequestContext requestContext )
   {
      if ( gviQuery != null )
      {
         CdVersion version = gviQuery.getVersion();

         boolean newDefaults = (( version != null ) && ( version.isGreaterOrEqual( CdVersion.V_8_0_0 )));

         boolean         forTidyEvaluation = false;
         Integer         tidyMaxRowCount   = null;

         if ( gviQuery instanceof GviExecuteMdxQuery )
         {
            GviExecuteMdxQuery executeMdxQuery = (GviExecuteMdxQuery)gviQuery;
            GviConstants.TableFormat format = executeMdxQuery.getTableFormat();
            forTidyEvaluation  = ( format == GviConstants.TableFormat.tidy );
            tidyMaxRowCount    = executeMdxQuery.getTidyMaxRowCount();
         }

         requestContext.setupMdxRequestProperties( newDefaults,
                                                   newDefaults ? OlapIntrinsicCellProperties.DEFAULT_EX : null,
                                                   forTidyEvaluation, tidyMaxRowCount, gviQuery.getCellCountMax(),
                                                   gviQuery.getTimeoutS(), null );
      }
   }

   /**
    * Authorization is checked first, so an unauthorized MDX console query fails before any
    * compilation. The debug line is written only when both the logger and the chatty and verbosity
    * check allow it. Every path returns true.
    */
   @Override
   protected boolean unsafeSetupTaskSchedulingInfo( DorveFenGviServerRequestContext requestContext )
      throws Exception
   {
      requestContext.assertGviApplicationAuthorized( gviQuery );

      if ( OlapLoggers.GVI_REQUEST.isDebugEnabled() && OlapLoggers.isDebugEnabled( isChattyRequest(), getVerbosity() ) )
      {
         OlapLoggers.GVI_REQUEST.debug( "[GVI] request [" + gviQuery.getClass().getSimpleName() + "]" );
      }

      // The execute-MDX branch comes before the isSchemaWrite test, so for these queries the lock
      // mode always comes from the compiled statement.
      if ( gviQuery instanceof GviExecuteMdxQuery )
      {
         GviExecuteMdxQuery executeMdxQuery = (GviExecuteMdxQuery)gviQuery;
         return unsafeSetupTaskSchedulingInfoForMdx( requestContext, executeMdxQuery );
      }

      if ( gviQuery.isSchemaWrite() )
      {
         schemaAccessLockMode = DorveFenSchemaAccessLockMode.WRITE;
         return true;
      }

      // Other queries take a READ lock when they name a schema and no lock otherwise.
      String schema = gviQuery.getSchema();
      if ( schema != null )
      {
         schemaAccessLockMode = DorveFenSchemaAccessLockMode.READ;
      }
      else
      {
         schemaAccessLockMode = DorveFenSchemaAccessLockMode.NONE;
      }
      return true;
   }

   /**
    * A debug node collector is created only for debug queries; otherwise the helper gets a null
    * listener. A random UUID serves as the hash, so each compilation gets a fresh value. Script
    * queries compile as a script and all others as a statement with the initial axis selection.
    * The compilation is stored on the context, and the lock mode comes from its instruction, or
    * NONE when there is none.
    */
   private boolean unsafeSetupTaskSchedulingInfoForMdx( DorveFenGviServerRequestContext requestContext, GviExecuteMdxQuery executeMdxQuery )
   {
      OlapEngineRequestContext olapEngineRequestContext = requestContext.getOlapEngineRequestContext();

      OlapMdxDebugNodeCollector selectionCollector = null;
      if ( executeMdxQuery.isForDebug() )
      {
         selectionCollector = new OlapMdxDebugNodeCollector();
      }

      String       schema    = executeMdxQuery.getSchema();
      String       mdx       = executeMdxQuery.getMdx();
      String       mdxHash   = UUID.randomUUID().toString();
      executeMdxQuery.getTableFormat();
      String[]     axisTuple = executeMdxQuery.getInitialSelection();

      OlapEngineMdxHelper mdxHelper = OlapEngineMdxHelper.create( olapEngineRequestContext, (OlapInstrExecListener)selectionCollector, null );

      Object compilation;

      if ( executeMdxQuery.isForScript() )
      {
         compilation = mdxHelper.compileMdxScript( schema, "script", mdx, mdxHash );
      }
      else
      {
         compilation = mdxHelper.compileMdxStatement( schema, mdx, mdxHash, axisTuple );
      }
      // Stored on the context so that later stages can read it back through getMdxCompilationInfo.
      requestContext.setMdxCompilationInfo( (ICompilationInfo)compilation );

      IExecuteStatementInstr statementInstr = ((ICompilationInfo)compilation).getInstr();
      if ( statementInstr != null )
      {
         schemaAccessLockMode = statementInstr.getSchemaAccessLockMode();
      }
      else
      {
         schemaAccessLockMode = DorveFenSchemaAccessLockMode.NONE;
      }
      return true;
   }

   @Override
   protected void setupTasks( List<DorveFenServerTask> tasks, DorveFenGviServerRequestContext requestContext )
   {
      // Each GVI request runs as exactly one task.
      tasks.add( new SingleTask( requestContext, this ) );
   }

   /**
    * Built after scheduling info is set up. Its lock combines the query's schema with the mode
    * picked earlier, and getSchemaFromExistingQuery throws if there is no query.
    */
   static class SingleTask
      extends DorveFenServerTask<DorveFenGviServerRequest,DorveFenGviServerRequestContext>
   {
      protected SingleTask( DorveFenGviServerRequestContext requestContext, DorveFenGviServerRequest request )
      {
         super( requestContext, request, "GVI", DorveFenSchemaAccessLock.create( request.getSchemaFromExistingQuery(), request.schemaAccessLockMode ) );
      }

      @Override
      public void unsafeExecute()
         throws Exception
      {
         // Authorization is checked again when the task executes, not only during scheduling.
         requestContext.assertGviApplicationAuthorized( request.gviQuery );

         DorveFenGviServerRequest gviRequest = requestContext.getRequest();
         GviQuery               gviQuery   = gviRequest.getExistingGviQuery();

         GviQueryContext gviRequestContext = new GviQueryContext( requestContext );
         // The query runs against a GviQueryContext that wraps the request context, and its
         // response goes to the context's single reply.
         GviResponse     response = gviQuery.execute( gviRequestContext );

         DorveFenGviServerRequestReply reply = requestContext.getRequestReply();
         reply.reportResponse( this, response );
      }
   }
}
