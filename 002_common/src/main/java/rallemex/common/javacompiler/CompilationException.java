package rallemex.common.javacompiler;

import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.JavaFileObject;

/**
 * The errors of a failed compilation.
 */
public class CompilationException extends Exception {
    private static final long serialVersionUID = 6406553466413683652L;

    private final List<Error> compilationErrors;

    public CompilationException(List<Error> compilationErrors) {
        // The message is built from the list before the field is set; an empty list gives the
        // header line alone.
        super(asMessage(compilationErrors));
        // The list is kept as given, not copied.
        this.compilationErrors = compilationErrors;
    }

    public List<Error> getCompilationErrors() {
        return compilationErrors;
    }

    private static String asMessage(List<Error> errors) {
        StringBuilder sb = new StringBuilder("Java compilation error(s):");
        for (Error error : errors) {
            sb.append("\n  line ").append(error.getLineNumber()).append(" : ").append(error.getErrorMessage());
        }
        return sb.toString();
    }

    /**
     * One compiler error: its line (1 based), its positions (offsets in the source) and message.
     */
    public static class Error implements java.io.Serializable {
        private static final long serialVersionUID = -6024913925069521281L;

        private final long lineNumber;
        private final long startPosition;
        private final long endPosition;
        private final String errorMessage;

        public Error(Diagnostic<? extends JavaFileObject> diagnostic) {
            // Locale.ENGLISH keeps the messages independent of the JVM default locale; line and
            // positions are Diagnostic.NOPOS (-1) when the diagnostic has none.
            this(diagnostic.getLineNumber(), diagnostic.getStartPosition(), diagnostic.getEndPosition(), diagnostic.getMessage(Locale.ENGLISH));
        }

        public Error(long lineNumber, long startPosition, long endPosition, String errorMessage) {
            this.lineNumber = lineNumber;
            this.startPosition = startPosition;
            this.endPosition = endPosition;
            this.errorMessage = errorMessage;
        }

        public long getLineNumber() {
            return lineNumber;
        }

        public long getStartPosition() {
            return startPosition;
        }

        public long getEndPosition() {
            return endPosition;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
