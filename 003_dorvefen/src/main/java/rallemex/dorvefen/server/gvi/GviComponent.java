package rallemex.dorvefen.server.gvi;

import rallemex.dorvefen.ux.processor.servlet.UxRestApiServlet;

import org.jetbrains.annotations.Nullable;

/**
 * The GVI (Google Visualization) end point of the HTTP component.
 */
public class GviComponent {

    private final GviComponentConfiguration configuration;
    private final GviServlet servlet;

    public GviComponent(GviComponentConfiguration configuration, @Nullable UxRestApiServlet restApiServlet) {
        this.configuration = configuration;
        // One servlet per component, created here. restApiServlet may be null and is passed on as
        // it is.
        this.servlet = new GviServlet(restApiServlet);
    }

    public GviComponentConfiguration getConfiguration() {
        return configuration;
    }

    public GviServlet getServlet() {
        return servlet;
    }
}
