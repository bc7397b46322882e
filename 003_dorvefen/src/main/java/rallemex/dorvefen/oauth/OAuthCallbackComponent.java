/*
 * Pairs a callback configuration with the servlet that serves the callback. The servlet is created
 * once in the constructor, so getServlet returns the same instance for the whole life of the
 * component.
 */
package rallemex.dorvefen.oauth;

public class OAuthCallbackComponent
{
   private final OAuthCallbackComponentConfiguration configuration;
   private final OAuthCallbackServlet servlet;

   public OAuthCallbackComponent(OAuthCallbackComponentConfiguration configuration)
   {
      this.configuration = configuration;
      servlet = new OAuthCallbackServlet();
   }

   public OAuthCallbackComponentConfiguration getConfiguration()
   {
      return configuration;
   }

   public OAuthCallbackServlet getServlet()
   {
      return servlet;
   }
}
