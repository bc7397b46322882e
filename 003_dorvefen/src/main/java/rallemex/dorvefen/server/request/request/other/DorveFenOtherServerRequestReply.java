package rallemex.dorvefen.server.request.request.other;

import rallemex.dorvefen.request.request.DorveFenRequestReply;

/**
 * The reply of an 'other' request: the servlet writes its response itself, so there is nothing
 * to hold nor to release.
 */
public class DorveFenOtherServerRequestReply extends DorveFenRequestReply {

    @Override
    public boolean hasResponse() {
        // Always false: the response never passes through this reply.
        return false;
    }

    @Override
    public void release() {
        // nothing held
    }
}
