/*
 * Holds the servlets the UX component exposes, built once from the runtime, a temporary directory
 * and the component configuration. The static-content servlet exists only when the configuration
 * has a static section; the API and REST API servlets are always created. Callers fetch the
 * servlets through the getters and must handle a null static servlet.
 */
package rallemex.dorvefen.ux.processor;

import rallemex.dorvefen.runtime.OlapRuntime;
import rallemex.dorvefen.ux.processor.conf.UxComponentConfiguration;
import rallemex.dorvefen.ux.processor.servlet.UxApiServlet;
import rallemex.dorvefen.ux.processor.servlet.UxRestApiServlet;
import rallemex.dorvefen.ux.processor.servlet.UxStaticServlet;

import java.io.File;

import org.jetbrains.annotations.Nullable;

public class UxComponent {

   private final UxComponentConfiguration configuration;

   /**
    * Null when the configuration has no static section.
    */
   @Nullable
   private final UxStaticServlet staticServlet;

   private final UxApiServlet apiServlet;

   private final UxRestApiServlet restApiServlet;

   public UxComponent( OlapRuntime runtime, File tmpDirectory, UxComponentConfiguration configuration ) {
      this.configuration = configuration;

      // The runtime and temporary directory are needed only by the static servlet; the other two
      // servlets take no arguments.
      if ( configuration.getUxStaticConf() != null ) {
         staticServlet = new UxStaticServlet( runtime, tmpDirectory, configuration );
      } else {
         staticServlet = null;
      }
      apiServlet = new UxApiServlet();
      restApiServlet = new UxRestApiServlet();
   }

   public UxComponentConfiguration getConfiguration() {
      return configuration;
   }

   @Nullable
   public UxStaticServlet getStaticServlet() {
      return staticServlet;
   }

   public UxApiServlet getApiServlet() {
      return apiServlet;
   }

   public UxRestApiServlet getRestApiServlet() {
      return restApiServlet;
   }

}
