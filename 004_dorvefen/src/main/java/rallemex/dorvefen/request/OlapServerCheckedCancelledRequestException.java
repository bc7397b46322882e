package rallemex.dorvefen.request;

/**
 * Checked form of OlapServerCancelledRequestException, for code that must handle the cancellation
 * (e.g. not keep a partial result).
 */
public class OlapServerCheckedCancelledRequestException extends Exception {
    private static final long serialVersionUID = 2201646530919367019L;

    /**
     * Not related to the unchecked form: a catch for one does not catch the other.
     */
    public OlapServerCheckedCancelledRequestException(String message) {
        super(message);
    }
}
