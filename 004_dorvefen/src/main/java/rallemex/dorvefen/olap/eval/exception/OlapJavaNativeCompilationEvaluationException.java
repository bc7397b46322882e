package rallemex.dorvefen.olap.eval.exception;

import rallemex.common.javacompiler.CompilationException;
import rallemex.dorvefen.exception.OlapErrorCode;

import java.util.List;

/**
 * The Java source of a native function does not compile: the source and the compiler errors are
 * kept for the editors.
 */
public class OlapJavaNativeCompilationEvaluationException extends OlapEvaluationException {
    /**
     * Also reached through the class, so it must stay in step with what the superclass can
     * serialize.
     */
    private static final long serialVersionUID = 7158420368317004617L;

    private final String sourceCode;
    private final List<CompilationException.Error> compilationErrors;

    public OlapJavaNativeCompilationEvaluationException(CompilationException cause, IOlapEvaluationExceptionContext context, String functionName, String sourceCode) {
        super(cause, context, OlapErrorCode.NATIVE_FUNCTION_ERROR, functionName, "compilation error");
        this.sourceCode = sourceCode;
        // The errors are read from the cause once, here, so the cause must not be null; editors
        // get them next to the source without unwrapping the cause.
        this.compilationErrors = cause.getCompilationErrors();
    }

    public String getSourceCode() {
        return sourceCode;
    }

    public List<CompilationException.Error> getCompilationErrors() {
        return compilationErrors;
    }
}
