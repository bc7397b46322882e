package rallemex.common.exception;

/**
 * Carries a value out of a method through a checked exception.
 */
public class CdTempException extends Exception {
    private static final long serialVersionUID = -1796325021745329164L;

    /**
     * Transient: the value is lost if the exception is serialized.
     */
    private final transient Object value;

    public CdTempException(final Object value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    public <T> T get() {
        return (T) value;
    }
}
