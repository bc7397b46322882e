package rallemex.dorvefen.contextual;

/**
 * A definition (schema, cube, role, job, ...) that errors are reported against.
 */
public interface IOlapContextual {

    /**
     * The short text that names this definition in an error message (usually its name).
     */
    String getContextVisualId();
}
