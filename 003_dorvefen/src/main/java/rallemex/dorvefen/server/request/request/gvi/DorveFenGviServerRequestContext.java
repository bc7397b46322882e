/*
 * Per-request context for a GVI request. Before the superclass is set up, it turns the request's
 * locale name into a Java locale. It then applies the query's MDX engine properties, creates the
 * reply, and holds the MDX compilation info that scheduling stores for the later steps.
 */
package rallemex.dorvefen.server.request.request.gvi;

import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.gwt.server.common.converters.UiModelConverterHelper;
import rallemex.dorvefen.olap.component.mdx.ICompilationInfo;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.gvi.request.common.GviQuery;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

import java.util.Locale;

import javax.servlet.http.HttpServletResponse;

import org.jetbrains.annotations.Nullable;

public class DorveFenGviServerRequestContext
   extends DorveFenServerRequestContext<DorveFenGviServerRequest,DorveFenGviServerRequestReply>
{
   private final DorveFenGviServerRequestReply reply;
   @Nullable
   private       ICompilationInfo             mdxCompilationInfo;

   public DorveFenGviServerRequestContext( DorveFenServerSessionContext sessionContext, DorveFenGviServerRequest request )
   {
      // extractLocale is static because it must run before super; an invalid or absent locale
      // passes null.
      super( sessionContext, request, extractLocale( request ) );

      // Runs after super because olapEngineRequestContext is set up by the superclass.
      request.setupMdxRequestProperties( olapEngineRequestContext );

      reply = new DorveFenGviServerRequestReply( request );
   }

   /**
    * A name that createJavaLocale rejects with a RuntimeException is logged as a warning and gives
    * null, so a bad locale never fails the request.
    */
   @Nullable
   private static Locale extractLocale( DorveFenGviServerRequest request )
   {
      String localeName = request.getLocale();
      if ( localeName == null ) { return null; }

      try
      {
         return UiModelConverterHelper.createJavaLocale( localeName );
      }
      catch ( RuntimeException ex )
      {
         OlapLoggers.GVI_REQUEST.warn( "[GVI] invalid locale name [" + localeName + "]" );
         return null;
      }
   }

   /**
    * The queries of the MDX console require the MDX IDE application.
    */
   public void assertGviApplicationAuthorized( GviQuery query )
      throws OlapRoleAuthorizationException
   {
      // Queries that are not for the MDX console always pass; console queries throw unless the MDX
      // IDE application is enabled.
      if ( query.isForMdxConsole() )
      {
         olapEngineRequestContext.getApplicationPermissions().assertMdxIdeEnabled();
      }
   }

   /**
    * Delegates to the request, so it throws for requests without an HTTP response.
    */
   public HttpServletResponse getHttpResponse()
   {
      return request.getHttpResponse();
   }

   @Override
   public DorveFenGviServerRequestReply getRequestReply()
   {
      return reply;
   }

   /**
    * Null until setMdxCompilationInfo is called, which the request does only for execute-MDX
    * queries during scheduling.
    */
   @Nullable
   public ICompilationInfo getMdxCompilationInfo()
   {
      return mdxCompilationInfo;
   }

   public void setMdxCompilationInfo( ICompilationInfo compilationInfo )
   {
      this.mdxCompilationInfo = compilationInfo;
   }
}
