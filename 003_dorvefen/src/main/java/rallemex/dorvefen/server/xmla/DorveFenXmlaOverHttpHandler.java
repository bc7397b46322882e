/*
 * Servlet that serves XMLA requests over HTTP. It tags its requests with the XMLA request type and
 * passes each request and response unchanged to the XMLA request processor taken from the server
 * application context.
 */
package rallemex.dorvefen.server.xmla;

import rallemex.dorvefen.gwt.server.servlet.DorveFenHttpServlet;
import rallemex.dorvefen.request.log.OlapRequestType;
import rallemex.dorvefen.server.context.DorveFenServerApplicationContext;
import rallemex.dorvefen.server.request.processor.xmla.DorveFenXmlaRequestProcessor;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DorveFenXmlaOverHttpHandler extends DorveFenHttpServlet
{
	private static final long serialVersionUID = 4612893232207602081L;
	
	@Override
	public OlapRequestType getRequestType()
	{
		return OlapRequestType.XMLA;
	}
	
	@Override
	protected void doHandle(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		DorveFenServerApplicationContext appContext = getAppContext();
		// The processor is looked up from the application context on every request instead of
		// being kept in a field.
		DorveFenXmlaRequestProcessor processor = appContext.getXmlaRequestProcessor();
		processor.processXmlaRequest(request, response);
	}
}
