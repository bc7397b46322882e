package rallemex.dorvefen.server.request.processor.cache;

/**
 * A cached MDX result could not be rebuilt (e.g. after a reload of its schema).
 */
public class DorveFenMdxResultCacheException extends RuntimeException {
	private static final long serialVersionUID = -5530891126021718377L;

	/**
	 * The failure of the rebuild is kept as the cause.
	 */
	public DorveFenMdxResultCacheException(String message, Throwable cause) {
		super(message, cause);
	}
}
