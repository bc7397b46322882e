package rallemex.dorvefen.olap.eval.select.context;

/**
 * The non empty behavior of an expression cannot be computed; the expression is then evaluated
 * without it.
 */
public class OlapNonEmptyBehaviorException extends Exception {
    private static final long serialVersionUID = 1L;

    /**
     * Only a message is kept, since the caller falls back to plain evaluation.
     */
    public OlapNonEmptyBehaviorException(String message) {
        super(message);
    }
}
