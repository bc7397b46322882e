package rallemex.dorvefen.request;

/**
 * The request has been cancelled (by a user, a timeout or the shutdown): the work is stopped.
 */
public class OlapServerCancelledRequestException extends RuntimeException {
    private static final long serialVersionUID = -4617339826766620851L;

    public OlapServerCancelledRequestException(String message) {
        // Unchecked so it can leave deep evaluation code; see DorveFenRequest.assertNotCancelled.
        super(message);
    }
}
