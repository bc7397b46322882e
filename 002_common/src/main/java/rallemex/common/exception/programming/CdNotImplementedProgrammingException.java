package rallemex.common.exception.programming;

/**
 * Thrown where a method has no implementation; the message is fixed.
 */
public class CdNotImplementedProgrammingException extends CdProgrammingException {
    private static final long serialVersionUID = 2807451361090286224L;

    public CdNotImplementedProgrammingException() {
        super("not implemented");
    }
}
