package rallemex.common.exception.programming;

public class CdShouldNotBeHereProgrammingException extends CdProgrammingException {
    private static final long serialVersionUID = -3160932861548230458L;

    public CdShouldNotBeHereProgrammingException() {
        super("should not be here");
    }

    public CdShouldNotBeHereProgrammingException(final String message) {
        // The message gets a fixed prefix, e.g. "should not be here : empty axis".
        super("should not be here : " + message);
    }
}
