package rallemex.dorvefen.server.request.request.print;

import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

/**
 * The context of a print request.
 */
public class DorveFenPrintServerRequestContext extends DorveFenServerRequestContext<DorveFenPrintServerRequest, DorveFenPrintServerRequestReply> {

	/**
	 * One reply per context. Every getRequestReply call returns this same instance.
	 */
	private final DorveFenPrintServerRequestReply reply = new DorveFenPrintServerRequestReply();

	public DorveFenPrintServerRequestContext(DorveFenServerSessionContext sessionContext, DorveFenPrintServerRequest request) {
		super(sessionContext, request);
	}

	@Override
	public DorveFenPrintServerRequestReply getRequestReply() {
		return reply;
	}
}
