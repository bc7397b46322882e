package rallemex.common.exception.programming;

/**
 * Thrown by a method that must never be called; the message is fixed.
 */
public class CdDoNotCallMeProgrammingException extends CdProgrammingException {
    private static final long serialVersionUID = -5542188052306128810L;

    public CdDoNotCallMeProgrammingException() {
        super("this method must not be called");
    }
}
