package rallemex.dorvefen.server.request.request.other;

import rallemex.dorvefen.server.context.DorveFenServerSessionContext;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;

/**
 * The context of a request handled directly by its servlet.
 */
public class DorveFenOtherServerRequestContext extends DorveFenServerRequestContext<DorveFenOtherServerRequest, DorveFenOtherServerRequestReply> {

    /**
     * One reply per context. It holds nothing, since the servlet writes the response itself.
     */
    private final DorveFenOtherServerRequestReply reply = new DorveFenOtherServerRequestReply();

    public DorveFenOtherServerRequestContext(DorveFenServerSessionContext sessionContext, DorveFenOtherServerRequest request) {
        super(sessionContext, request);
    }

    @Override
    public DorveFenOtherServerRequestReply getRequestReply() {
        return reply;
    }
}
