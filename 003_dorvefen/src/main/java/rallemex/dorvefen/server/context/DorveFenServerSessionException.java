package rallemex.dorvefen.server.context;

/**
 * A request that cannot be attached to a valid (authenticated) session.
 */
public class DorveFenServerSessionException extends RuntimeException {
	private static final long serialVersionUID = 2361542170863415245L;

	/**
	 * Unchecked, so it passes through request handlers without throws clauses.
	 */
	public DorveFenServerSessionException(String message) {
		super(message);
	}
}
