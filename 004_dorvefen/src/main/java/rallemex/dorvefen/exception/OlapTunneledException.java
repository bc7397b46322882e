package rallemex.dorvefen.exception;

/**
 * Carries a checked exception through code that cannot declare it; the caller unwraps it with getActual().
 */
public class OlapTunneledException extends Exception {
  private static final long serialVersionUID = 6931043420434311563L;

  public OlapTunneledException(final Exception actual) {
    // The message of the actual exception is kept, so logging the carrier shows it.
    super(actual.getMessage(), actual);
  }

  public Exception getActual() {
    // The cast holds because the constructor always sets an Exception as the cause.
    return (Exception) getCause();
  }
}
