package rallemex.dorvefen.server.http;

import org.eclipse.jetty.server.handler.RequestLogHandler;

/**
 * Request log handler that always writes through DorveFenRequestLog.
 */
public class DorveFenHttpLogRequestHandler extends RequestLogHandler
{
    /**
     * Constructor for DorveFenHttpLogRequestHandler.
     */
    public DorveFenHttpLogRequestHandler()
    {
        super();
        this.setRequestLog(new DorveFenRequestLog());
    }
}
