package rallemex.dorvefen.oauth;

import rallemex.dorvefen.gwt.server.servlet.DorveFenHttpServlet;
import rallemex.dorvefen.olap.loggers.OlapLoggers;
import rallemex.dorvefen.request.log.OlapRequestType;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class OAuthCallbackServlet extends DorveFenHttpServlet
{
   public final static String URL = "/dorveFen/oauth-callback";
   public final static String ENTRY_POINT = URL + "/*";

   private static final long serialVersionUID = -8310271312367541871L;

   private final Lock lock = new ReentrantLock();

   public String getEntryPoint()
   {
      return ENTRY_POINT;
   }

   @Override
   public OlapRequestType getRequestType()
   {
      return OlapRequestType.OAUTH;
   }

   @Override
   protected void doHandle( HttpServletRequest request, HttpServletResponse response)throws IOException
   {
      // Presence alone counts: an empty TOKEN_REQUEST value also ends the request with nothing
      // written.
      if( request.getParameter( "TOKEN_REQUEST") != null )
         return;

      // A roles directory that cannot be written likewise leaves the response empty.
      if( ! getAppContext().getDirectories__().getRolesDirectory__().canWrite() )
         return;

      // The guard keeps the URI string from being concatenated when debug logging is off.
      if( OlapLoggers.OAUTH.isDebugEnabled() )
         OlapLoggers.OAUTH.debug("[OAUTH] servlet [" + request.getRequestURI() + "]");

      String pathInfo = request.getPathInfo();

      // the callback
      switch( pathInfo )
      {
         // The request label has no body of its own and shares the default block, so every path
         // gets the same reply.
         case "request":
         default:
         {
            getAppContext();

            OutputStream out = response.getOutputStream();
            out.write( "NOT IMPLEMENTED YET!".getBytes(StandardCharsets.UTF_8) );
            out.flush();
            return;
         }
      }
   }
}
