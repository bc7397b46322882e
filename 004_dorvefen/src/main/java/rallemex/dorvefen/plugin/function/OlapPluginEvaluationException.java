package rallemex.dorvefen.plugin.function;

/**
 * The evaluation of a user Java function failed.
 */
public class OlapPluginEvaluationException extends Exception {
    private static final long serialVersionUID = -6035624398862224939L;

    public enum Kind {
        /** an argument (or the result) is not valid */
        VALUE_INVALID,
        /** any other failure */
        GENERAL
    }

    private final Kind kind;

    /**
     * With no message given, the kind name becomes the message.
     */
    public OlapPluginEvaluationException(Kind kind) {
        super(kind.name());
        this.kind = kind;
    }

    public OlapPluginEvaluationException(Kind kind, String message) {
        super(message);
        this.kind = kind;
    }

    /**
     * A failure wrapped with a cause is always of kind GENERAL.
     */
    public OlapPluginEvaluationException(String message, Throwable cause) {
        super(message, cause);
        this.kind = Kind.GENERAL;
    }

    public Kind getKind() {
        return kind;
    }
}
