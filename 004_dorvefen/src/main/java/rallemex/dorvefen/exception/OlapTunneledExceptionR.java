package rallemex.dorvefen.exception;

/**
 * Unchecked carrier of a checked exception, e.g. out of a lambda; the caller unwraps it with getActual().
 */
public class OlapTunneledExceptionR extends RuntimeException {
  private static final long serialVersionUID = -4604990520211366093L;

  public OlapTunneledExceptionR(final Exception actual) {
    // The message of the actual exception is kept, so logging the carrier shows it.
    super(actual.getMessage(), actual);
  }

  public Exception getActual() {
    // The cast holds because the constructor always sets an Exception as the cause.
    return (Exception) getCause();
  }
}
