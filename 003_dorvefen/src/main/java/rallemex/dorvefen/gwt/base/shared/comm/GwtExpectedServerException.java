package rallemex.dorvefen.gwt.base.shared.comm;

/**
 * An error the server reports to the client as part of the normal flow (validation, permissions,
 * ...), not as an unexpected failure.
 */
public class GwtExpectedServerException extends RuntimeException {
	private static final long serialVersionUID = 1690211457316826416L;

	protected GwtExpectedServerException() {
		//serialization purpose
	}

	/**
	 * Unchecked, so it can cross the server code without throws clauses.
	 */
	public GwtExpectedServerException(String message) {
		super(message);
	}
}
