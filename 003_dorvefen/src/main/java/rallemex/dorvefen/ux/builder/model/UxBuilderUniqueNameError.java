package rallemex.dorvefen.ux.builder.model;

/**
 * A unique name or path name of a builder entity that cannot be built (e.g. a missing part).
 */
public class UxBuilderUniqueNameError extends RuntimeException {

	/**
	 * Unchecked, so it can escape getters and lambdas without a throws clause.
	 */
	public UxBuilderUniqueNameError(String message) {
		super(message);
	}
}
