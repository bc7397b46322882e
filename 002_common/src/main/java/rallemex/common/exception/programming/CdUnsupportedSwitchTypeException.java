package rallemex.common.exception.programming;

public class CdUnsupportedSwitchTypeException extends CdProgrammingException {
    private static final long serialVersionUID = 8231709657380451902L;

    public CdUnsupportedSwitchTypeException(final Object value) {
        // A null value prints as "unsupported switch value [null]".
        super("unsupported switch value [" + value + "]");
    }
}
