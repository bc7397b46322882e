/*
 * Handles HTTP requests for both the UX and the REST APIs. doProcessUxRequest parses parameters
 * into a UxQuery, builds the request and its session-bound context, lets a super administrator
 * switch the tenant on the REST API, initializes the query, checks the CSRF token, runs the query
 * through the inherited processXyzRequest and writes the reply. Parse, tenant, CSRF and
 * expected-query failures end early with an English error reply. The overridden callbacks turn the
 * base processor's success, cancellation, exception and missing-reply outcomes into UxReply
 * objects.
 */
package rallemex.dorvefen.ux.processor;

import rallemex.common.exception.CdError;
import rallemex.common.tests.CdTestUtils;
import rallemex.common.utils.CdLocaleUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.common.version.CdVersion;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationRuntimeException;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.pub.tenant.OlapTenant;
import rallemex.dorvefen.pub.utils.ic3CSRFUtils;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.request.log.OlapRequestVerbosity;
import rallemex.dorvefen.request.status.DorveFenRequestStatusManager;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.executor.DorveFenServerTaskExecutor;
import rallemex.dorvefen.server.request.processor.common.DorveFenRequestProcessor;
import rallemex.dorvefen.tenants.OlapTenantDefinition;
import rallemex.dorvefen.tenants.OlapTenantManager;
import rallemex.dorvefen.ux.common.app.UxAppType;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryExpectedException;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.query.UxQueryParserHelper;
import rallemex.dorvefen.ux.common.reply.UxApi;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxOlapBabylonService;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.processor.conf.UxApiComponentConfiguration;
import rallemex.dorvefen.ux.processor.conf.UxComponentConfiguration;

import java.io.IOException;
import java.io.Serializable;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.jetbrains.annotations.Nullable;

public class UxRequestProcessor extends DorveFenRequestProcessor<UxReply, UxServerRequest, UxServerRequestReply, UxServerRequestContext> {

   /**
    * Fixed at construction; false when the configuration or its API section is null.
    */
   private final boolean apiWithCSRF;

   public UxRequestProcessor( @Nullable UxComponentConfiguration configuration, DorveFenServerTaskExecutor taskExecutor, DorveFenRequestStatusManager statusManager ) {
      super( taskExecutor, statusManager );

      UxApiComponentConfiguration apiConfiguration = configuration != null ? configuration.getUxApiConf() : null;
      apiWithCSRF = apiConfiguration != null && apiConfiguration.isWithCSRF();
   }

   private UxServerRequestContext setupRequestContext( HttpServletRequest httpRequest, UxServerRequest request ) {
      // Reuses the HTTP session's context when one exists, otherwise creates it.
      DorveFenServerSessionContext sessionContext = DorveFenServerSessionContext.getOrCreateSessionContext( httpRequest );
      return new UxServerRequestContext( sessionContext, request );
   }

   public void processUxRequest( UxApi api, HttpServletRequest httpRequest, HttpServletResponse httpResponse ) throws IOException {
      // The finally block runs on every outcome, including the early returns and exceptions inside
      // doProcessUxRequest.
      try {
         doProcessUxRequest( api, httpRequest, httpResponse );
      } finally {
         if ( api == UxApi.REST ) {
            // getSession(false) never creates a session, so there is nothing to invalidate when
            // none exists.
            HttpSession session = httpRequest.getSession( false );
            if ( session != null ) {
               String console = httpRequest.getHeader( "X-CONSOLE" );
               String reporting = httpRequest.getHeader( "X-REPORTING" );
               // REST sessions are discarded after each call unless the X-CONSOLE or X-REPORTING
               // header is "ic3", compared case-insensitively.
               if ( !( "ic3".equalsIgnoreCase( console ) || "ic3".equalsIgnoreCase( reporting ) ) ) {
                  session.invalidate();
               }
            }
         }
      }
   }

   private void doProcessUxRequest( UxApi api, HttpServletRequest httpRequest, HttpServletResponse httpResponse ) throws IOException {
      // The encoding must be set before any parameter is read, which is why the params wrapper is
      // created only afterwards.
      httpRequest.setCharacterEncoding( "UTF-8" );

      UxServerRequest request;
      UxServerRequestContext requestContext;
      UxServerRequestParams params = new UxServerRequestParams( httpRequest );

      { // IC3
         // A malformed appType is ignored, leaving it null, rather than failing the whole request.
         UxAppType appType = null;
         try {
            appType = params.getEnumParameter( UxAppType.class, "appType" );
         } catch ( UxQueryParserException ex ) {
            // unexpected
         }
         String navTreeUUID = params.getStringParameter( "navTreeUUID" );
         String ic3_clt_req_uuid = params.getStringParameter( "ic3_clt_req_uuid" );

         // The client-supplied request UUID is attached to the params before the query is parsed.
         OlapRequestId requestId = OlapRequestId.getThreadRequestId( ic3_clt_req_uuid );
         params.setRequestId( requestId );
         try {
            UxQuery query = UxQueryParserHelper.parseQuery( params );
            { // IC3 only
               // GVI information is set only when windowUId is non-empty; widgetUId and timestamp
               // may still be null.
               String windowUId = params.getStringParameter( "windowUId" );
               if ( CdStringUtils.isNotEmpty( windowUId ) ) {
                  String widgetUId = params.getStringParameter( "widgetUId" );
                  Long timestamp = params.getLongParameter( "timestamp" );
                  query.setGviInfo( windowUId, widgetUId, timestamp );
               }
            }
            { // IC3 : specific version
               // An empty or absent version leaves the query's version untouched.
               String value = params.getStringParameter( "version" );
               if ( CdStringUtils.isNotEmpty( value ) ) {
                  query.setVersion( CdVersion.create( value ) );
               }
            }
            { // IC3 : specific logging
               // Verbosity is always set, even when the parameter is absent.
               String verbosity = params.getStringParameter( OlapRequestVerbosity.VERBOSITY() );
               query.setVerbosity( OlapRequestVerbosity.fromParam( verbosity ) );
            }

            // IC3 : specific
            String clientLocale = httpRequest.getHeader( "ic3_client_locale" );
            // The client locale comes from a request header, not from the Accept-Language header.
            Locale locale = CdLocaleUtils.fromName( clientLocale );

            // IC3 : specific
            String builderSnapshot = httpRequest.getHeader( "ic3_builder_snapshot" );

            request = new UxServerRequest( api, locale, appType, navTreeUUID, httpRequest, query );
            request.setBuilderSnapshot( builderSnapshot );
            requestContext = setupRequestContext( httpRequest, request );

            // IC3 : specific => only for SuperAdmin!!
            if ( requestContext.isForRestApi() ) {
               // The tenant override applies only to REST API requests made by a super
               // administrator that carry a non-empty iTenant. An unknown tenant name ends the
               // request with a TENANT_UNKNOWN error.
               if ( requestContext.isSuperAdministrator() ) {
                  String iTenant = params.getStringParameter( "iTenant" );
                  if ( CdStringUtils.isNotEmpty( iTenant ) ) {
                     OlapTenantManager tenants = requestContext.getTenantManager();
                     OlapTenantDefinition tenantDefinition = tenants.getTenantDefinitionByName( iTenant );
                     if ( tenantDefinition == null ) {
                        UxReply response = UxReply.error( UxOlapBabylonService.ENGLISH, CdError.create( UxErrorCode.TENANT_UNKNOWN, iTenant ) );
                        response.writeResponse( createEnglishBabylonServiceUx( api ), httpRequest, httpResponse, api );
                        return;
                     }
                     OlapTenant tenant = new OlapTenant( tenantDefinition.getName(), tenantDefinition.getDirectory() );
                     // Resetting the tenant before query.initialize lets initialization see the
                     // chosen tenant.
                     requestContext.resetUserTenant( tenant );
                  }
               }
            }

            query.initialize( requestContext );
         } catch ( UxQueryParserException ex ) {
            // Errors raised before the request context exists are written with English texts.
            OlapLoggers.UX_REQUEST.error( "[UX] unexpected malformed request", ex );
            UxReply response = UxReply.error( UxOlapBabylonService.ENGLISH, ex.getError() );
            response.writeResponse( createEnglishBabylonServiceUx( api ), httpRequest, httpResponse, api );
            return;
         } catch ( UxQueryExpectedException ex ) {
            OlapLoggers.UX_REQUEST.error( "[UX] request error", ex );
            UxReply response = UxReply.error( UxOlapBabylonService.ENGLISH, ex.getError() );
            response.writeResponse( createEnglishBabylonServiceUx( api ), httpRequest, httpResponse, api );
            return;
         }
      }

      // The CSRF check runs only after parsing, because it reads the tokens from the parsed
      // request.
      if ( !validateCSRFToken( api, request ) ) {
         UxReply response = UxReply.error( UxOlapBabylonService.ENGLISH, CdError.create( UxErrorCode.ERROR_UNEXPECTED, "CSRF error (please refresh your browser)" ) );
         response.writeResponse( createEnglishBabylonServiceUx( api ), httpRequest, httpResponse, api );
         return;
      }

      UxReply reply;
      try {

         // Runtime failures are already converted into error replies inside this call; only
         // expected query errors reach the catch below.
         reply = processUxRequest( requestContext, request );

      } catch ( UxQueryExpectedException ex ) {
         OlapLoggers.UX_REQUEST.error( "[UX] request error", ex );
         UxReply response = UxReply.error( UxOlapBabylonService.ENGLISH, ex.getError() );
         response.writeResponse( createEnglishBabylonServiceUx( api ), httpRequest, httpResponse, api );
         return;
      }

      try {
         // The reply is written with the context's localized texts and released in finally, even
         // if writing fails.
         reply.writeResponse( requestContext.getUxBabylonService(), httpRequest, httpResponse, api );
      } finally {
         reply.release();
      }
   }

   private boolean validateCSRFToken( UxApi api, UxServerRequest request ) {
      // A test switch disables CSRF checking entirely.
      if ( CdTestUtils.CSRF_TOKEN_VALIDATION_OFF ) {
         return true;
      }
      // Only the UX api is checked; REST and any other api always pass.
      if ( api == UxApi.UX ) {
         return validateCSRFTokenApi( request );
      } else {
         return true;
      }
   }

   private boolean validateCSRFTokenApi( UxServerRequest request ) {
      // Passes when CSRF is not configured or the request opts out; otherwise both the session and
      // header tokens must be non-empty and match per ic3CSRFUtils.equals. Each failure is logged
      // with the request's CSRF description.
      if ( !apiWithCSRF ) {
         return true;
      }
      if ( request.ignoreCSRFToken() ) {
         return true;
      }

      String sessionToken = request.getCSRFSessionToken();
      if ( CdStringUtils.isEmpty( sessionToken ) ) {
         OlapLoggers.REQUEST.error( "[UX] CSRF: unexpected missing session token for: " + request.toStringForCSRFError() );
         return false;
      }

      String requestToken = request.getCSRFHeaderToken();
      if ( CdStringUtils.isEmpty( requestToken ) ) {
         OlapLoggers.REQUEST.error( "[UX] CSRF: unexpected missing request token for: " + request.toStringForCSRFError() );
         return false;
      }

      if ( !ic3CSRFUtils.equals( sessionToken, requestToken ) ) {
         OlapLoggers.REQUEST.error( "[UX] CSRF: unexpected request token value for: " + request.toStringForCSRFError() );
         return false;
      }

      return true;
   }

   private UxReply processUxRequest( UxServerRequestContext context, UxServerRequest request ) {
      try {

         // Any RuntimeException from the base processing becomes an ERROR_UNEXPECTED reply instead
         // of propagating to the servlet.
         return processXyzRequest( context, request );

      } catch ( RuntimeException unexpected ) {
         return createUnexpectedUnexpectedResponse( request, unexpected );
      }
   }

   @Override
   protected UxReply createSuccessResponse( UxServerRequestContext requestContext, UxServerRequest request, UxServerRequestReply reply ) {
      // A success without a UxReply is treated as an internal error and thrown.
      UxReply response = reply.getResponse();
      if ( response == null ) {
         throw new RuntimeException( "internal error : UX reply inconsistency" );
      }
      return response;
   }

   @Override
   protected UxReply createCancelledResponse( UxServerRequestContext requestContext, UxServerRequest request, boolean onTimeout, @Nullable String extraInfo ) {
      // onTimeout selects TIMEOUT, otherwise CANCELLED; extraInfo is passed through to the reply,
      // and the texts come lazily from the context's Babylon service.
      CdError error = CdError.create( !onTimeout ? UxErrorCode.CANCELLED : UxErrorCode.TIMEOUT );
      return UxReply.error( requestContext::getBabylonService, error, extraInfo );
   }

   @Override
   protected UxReply createExceptionResponseEx( UxServerRequestContext requestContext, UxServerRequest request, Throwable exception ) {
      // Checks are ordered: both authorization exception types, then parser errors, then expected
      // query errors; anything else is reported as unexpected.
      if ( exception instanceof OlapRoleAuthorizationRuntimeException ) {
         return createNotAuthorizedResponse( requestContext, request, ( OlapRoleAuthorizationRuntimeException ) exception );
      }
      if ( exception instanceof OlapRoleAuthorizationException ) {
         return createNotAuthorizedResponse( requestContext, request, ( OlapRoleAuthorizationException ) exception );
      }

      if ( exception instanceof UxQueryParserException ) {
         return createParserErrorResponse( requestContext, request, ( UxQueryParserException ) exception );
      }
      if ( exception instanceof UxQueryExpectedException ) {
         return createExpectedErrorResponse( requestContext, request, ( UxQueryExpectedException ) exception );
      }
      return createUnexpectedUnexpectedResponse( request, exception );
   }

   private UxReply createNotAuthorizedResponse( UxServerRequestContext requestContext, UxServerRequest request, OlapRoleAuthorizationRuntimeException exception ) {
      OlapLoggers.UX_REQUEST.error( request.getLoggerInfo() + " : not authorized", exception );
      // The authorization error is rendered into text with the context's locale and wrapped in a
      // NOT_AUTHORIZED error.
      return UxReply.error( requestContext, CdError.create( UxErrorCode.NOT_AUTHORIZED, exception.getError().asMessage( requestContext.getBabylonService() ) ) );
   }

   private UxReply createNotAuthorizedResponse( UxServerRequestContext requestContext, UxServerRequest request, OlapRoleAuthorizationException exception ) {
      OlapLoggers.UX_REQUEST.error( request.getLoggerInfo() + " : not authorized", exception );
      return UxReply.error( requestContext, CdError.create( UxErrorCode.NOT_AUTHORIZED, exception.getError().asMessage( requestContext.getBabylonService() ) ) );
   }

   private UxReply createParserErrorResponse( UxServerRequestContext requestContext, UxServerRequest request, UxQueryParserException exception ) {
      OlapLoggers.UX_REQUEST.error( request.getLoggerInfo() + " : unexpected malformed request", exception );
      return UxReply.error( requestContext, exception.getError() );
   }

   private UxReply createExpectedErrorResponse( UxServerRequestContext requestContext, UxServerRequest request, UxQueryExpectedException exception ) {
      OlapLoggers.UX_REQUEST.error( request.getLoggerInfo() + " : request error", exception );
      return UxReply.error( requestContext, exception.getError() );
   }

   private UxReply createUnexpectedUnexpectedResponse( UxServerRequest request, Throwable unexpected ) {
      OlapLoggers.UX_REQUEST.error( request.getLoggerInfo() + " : unexpected processing error", unexpected );
      // Uses English texts and the throwable's message, which can be null.
      return UxReply.error( UxOlapBabylonService.ENGLISH, CdError.create( UxErrorCode.ERROR_UNEXPECTED, unexpected.getMessage() ) );
   }

   @Override
   protected UxReply createMissingReplyResponse( UxServerRequestContext requestContext, UxServerRequest request ) {
      // Reports a request that finished without producing any reply.
      return UxReply.error( requestContext, CdError.create( UxErrorCode.ERROR_UNEXPECTED, "unexpected missing request reply" ) );
   }

}
