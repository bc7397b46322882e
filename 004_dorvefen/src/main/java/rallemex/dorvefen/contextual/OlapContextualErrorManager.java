package rallemex.dorvefen.contextual;

import rallemex.common.exception.CdErrorLocation;
import rallemex.common.property.CdProperty;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.naming.OlapDefaultNamesContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Collects the errors found while processing definitions; each error remembers the stack of
 * definitions (contexts) being processed when it was added. With stopOnError, the first error is
 * also thrown as an exception.
 */
public abstract class OlapContextualErrorManager<C extends OlapErrorCode, E extends OlapContextualError> {

    private final String name;

    private final boolean stopOnError;

    /**
     * Innermost definition last; iteration runs outermost first, which is the order of the error
     * path.
     */
    private final Deque<IOlapContextual> contexts = new ArrayDeque<>();

    private final List<E> errors = new ArrayList<>();

    protected OlapContextualErrorManager(final String name) {
        // By default the first error stops processing.
        this(name, true);
    }

    protected OlapContextualErrorManager(final String name, final boolean stopOnError) {
        this.name = name;
        this.stopOnError = stopOnError;
    }

    /**
     * Pushed in iteration order, so the first given context is the outermost.
     */
    protected OlapContextualErrorManager(final String name, final Iterable<IOlapContextual> context, final boolean stopOnError) {
        this(name, stopOnError);
        for (IOlapContextual contextual : context) {
            pushContext(contextual);
        }
    }

    protected abstract OlapContextualErrorException createErrorException(E error);

    protected abstract E createError(C errorCode, Serializable... params);

    protected abstract E createUnexpectedError(RuntimeException exception);

    public String getName() {
        return name;
    }

    /**
     * Names in error messages are the ones of the schema (no perspective renaming).
     */
    public OlapNameContext getNameContext() {
        return OlapDefaultNamesContext.DEFAULT_VALUES;
    }

    public void pushContext(final IOlapContextual context) {
        contexts.addLast(context);
    }

    public void popContext() {
        // Must pair with pushContext; on an empty stack removeLast throws NoSuchElementException.
        contexts.removeLast();
    }

    public void addError(final C errorCode, final Serializable... params) {
        addError(createError(errorCode, params));
    }

    public void addError(@Nullable final CdProperty property, final C errorCode, final Serializable... params) {
        addError(property, null, errorCode, params);
    }

    public void addError(@Nullable final CdProperty property, @Nullable final CdErrorLocation location, final C errorCode,
                         final Serializable... params) {
        final E error = createError(errorCode, params);
        if (property != null) {
            error.setProperty(property.getName());
        }
        if (location != null) {
            error.setLocation(location);
        }
        addError(error);
    }

    /**
     * The contextual applies to this error only and is popped even when stopOnError makes addError
     * throw.
     */
    public void addErrorWithContextual(final IOlapContextual contextual, final E error) {
        pushContext(contextual);
        try {
            addError(error);
        } finally {
            popContext();
        }
    }

    /**
     * Records the error within the current contexts; throws it when stopping on the first error.
     */
    public void addError(final E error) {
        // A path already set is kept; with no current context the error stays without one.
        if (error.getContexts().isEmpty() && !contexts.isEmpty()) {
            final List<String> path = new ArrayList<>(contexts.size());
            for (IOlapContextual context : contexts) {
                path.add(context.getContextVisualId());
            }
            error.setContexts(path);
        }
        // Recorded before throwing, so getErrors() holds the error even when it stops processing.
        errors.add(error);
        if (stopOnError) {
            throw createErrorException(error);
        }
    }

    /**
     * Records the error of a contextual exception (unless already recorded), any other exception as
     * an unexpected error. When stopping on the first error, the exception is thrown again.
     */
    @SuppressWarnings("unchecked")
    public void addException(final RuntimeException exception) {
        if (exception instanceof OlapContextualErrorException) {
            final E error = (E) ((OlapContextualErrorException) exception).getError();
            // By identity: an error recorded by addError before being thrown must not be recorded
            // twice when its exception comes back here.
            if (errors.stream().noneMatch(e -> e == error)) {
                errors.add(error);
            }
        } else {
            // Any other runtime exception is recorded as an unexpected error built by the
            // subclass.
            errors.add(createUnexpectedError(exception));
        }
        if (stopOnError) {
            // The exception received is thrown again as it is, not one built by
            // createErrorException.
            throw exception;
        }
    }

    public boolean hasErrors() {
        return !errors.isEmpty();
    }

    public List<E> getErrors() {
        // The live list, not a copy.
        return errors;
    }

    public OlapContextualBigException asException() {
        // Built even with no errors; the message then reads "name : 0 error(s)".
        return new OlapContextualBigException(name, errors);
    }
}
