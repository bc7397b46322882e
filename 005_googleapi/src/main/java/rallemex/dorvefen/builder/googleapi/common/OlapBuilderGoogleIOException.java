package rallemex.dorvefen.builder.googleapi.common;

/**
 * Unchecked exception wrapping a Google API failure
 */
@SuppressWarnings({ "WeakerAccess", "unused" })
public class      OlapBuilderGoogleIOException extends RuntimeException {
	/**
	 * @param ex the cause
	 */
	public OlapBuilderGoogleIOException(Throwable ex) {
		// Unchecked so it can cross callbacks and lambdas that cannot declare checked exceptions.
		super(ex);
	}

	private static final long serialVersionUID = -9001677998667698876L;
}
