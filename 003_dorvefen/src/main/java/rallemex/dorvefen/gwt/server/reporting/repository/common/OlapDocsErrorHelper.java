package rallemex.dorvefen.gwt.server.reporting.repository.common;

import org.jetbrains.annotations.Nullable;
import rallemex.common.exception.CdError;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsError;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorCode;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorException;
import rallemex.dorvefen.gwt.server.reporting.errors.OlapDocsErrorRuntimeException;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Finds the docs error (with its own error code) that caused a repository failure.
 */
public abstract class OlapDocsErrorHelper {

    private OlapDocsErrorHelper() {
    }

    /**
     * Walks the cause chain of the given exception (itself included) and returns the first docs
     * error with a specific code; a generic 'unexpected repository error' is only returned when no
     * specific one is found. Null when the chain holds no docs error.
     */
    @Nullable
    public static OlapDocsError extractCause(@Nullable Throwable ex) {
        OlapDocsError generic = null;
        final Map<Throwable, Boolean> seen = new IdentityHashMap<>();
        // The identity map ends the walk if a cause cycle comes back to an exception already
        // visited.
        for (Throwable current = ex; current != null && seen.put(current, Boolean.TRUE) == null; current = current.getCause()) {
            OlapDocsError error = null;
            if (current instanceof OlapDocsErrorException) {
                final CdError cdError = ((OlapDocsErrorException) current).getError();
                // Only OlapDocsError payloads count; other CdError kinds are passed over.
                if (cdError instanceof OlapDocsError) {
                    error = (OlapDocsError) cdError;
                }
            } else if (current instanceof OlapDocsErrorRuntimeException) {
                error = ((OlapDocsErrorRuntimeException) current).getError();
            }
            if (error != null) {
                // A specific code wins even when it lies deeper in the chain than a generic one.
                if (error.getCode() != OlapDocsErrorCode.UNEXPECTED_REPOSITORY_ERROR) {
                    return error;
                }
                // Keeps the outermost generic error as the fallback.
                if (generic == null) {
                    generic = error;
                }
            }
        }
        return generic;
    }
}
