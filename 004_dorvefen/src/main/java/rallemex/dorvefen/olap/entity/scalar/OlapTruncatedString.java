package rallemex.dorvefen.olap.entity.scalar;

/**
 * Thrown by toMdxString when the text would exceed the requested maximum size; carries the
 * truncated text.
 */
public class OlapTruncatedString extends RuntimeException {
  private final String truncated;

  public OlapTruncatedString(String truncated) {
    // No cause, suppression disabled and no stack trace captured. The exception only carries the
    // truncated text, which keeps throwing it cheap.
    super(truncated, null, false, false);
    this.truncated = truncated;
  }
}
