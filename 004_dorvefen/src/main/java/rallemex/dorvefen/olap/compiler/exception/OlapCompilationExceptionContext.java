package rallemex.dorvefen.olap.compiler.exception;

import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;

import org.jetbrains.annotations.Nullable;

/**
 * Where a compilation error is located: the MDX being compiled.
 */
@FunctionalInterface
public interface OlapCompilationExceptionContext {
    /**
     * May be null; it is passed as is to the error.
     */
    @Nullable
    OlapInstrLocationRange getErrorLocation();
}
