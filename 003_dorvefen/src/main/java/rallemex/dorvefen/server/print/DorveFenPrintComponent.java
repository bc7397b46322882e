package rallemex.dorvefen.server.print;

/**
 * The print end point of the HTTP component (printing of the reports as PDF).
 */
public class DorveFenPrintComponent {

    private final DorveFenPrintComponentConfiguration configuration;
    private final DorveFenPrintServlet servlet;

    public DorveFenPrintComponent(DorveFenPrintComponentConfiguration configuration) {
        this.configuration = configuration;
        this.servlet = new DorveFenPrintServlet();
    }

    public DorveFenPrintComponentConfiguration getConfiguration() {
        return configuration;
    }

    public DorveFenPrintServlet getServlet() {
        return servlet;
    }
}
