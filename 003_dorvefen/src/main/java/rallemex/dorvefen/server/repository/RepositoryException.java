package rallemex.dorvefen.server.repository;

/**
 * An error of the (file) repository of the documents.
 */
public class RepositoryException extends Exception {
	private static final long serialVersionUID = -4137406239140263718L;

	public RepositoryException(String message) {
		super(message);
	}

	public RepositoryException(Throwable cause) {
		super(cause);
	}

	public RepositoryException(String message, Throwable cause) {
		super(message, cause);
	}
}
