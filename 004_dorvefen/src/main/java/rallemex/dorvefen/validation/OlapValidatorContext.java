package rallemex.dorvefen.validation;

import rallemex.common.exception.CdErrorLocation;
import rallemex.common.property.CdProperty;
import rallemex.dorvefen.contextual.IOlapContextual;
import rallemex.dorvefen.contextual.OlapContextualError;
import rallemex.dorvefen.contextual.OlapContextualErrorManager;
import rallemex.dorvefen.exception.OlapErrorCode;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * What validators share while walking a definition tree: the error manager the errors go to.
 */
public class OlapValidatorContext<C extends OlapErrorCode, E extends OlapContextualError, M extends OlapContextualErrorManager<C, E>> {

    private final M errorManager;

    public OlapValidatorContext(final M errorManager) {
        this.errorManager = errorManager;
    }

    public M getErrorManager() {
        return errorManager;
    }

    /**
     * Each push needs exactly one popContext; OlapValidator.validate pairs them in a finally.
     */
    public void pushContext(final IOlapContextual context) {
        errorManager.pushContext(context);
    }

    public void popContext() {
        errorManager.popContext();
    }

    public void addError(final C errorCode, final Serializable... params) {
        errorManager.addError(errorCode, params);
    }

    public void addError(final CdProperty property, final C errorCode, final Serializable... params) {
        errorManager.addError(property, errorCode, params);
    }

    /**
     * location may be null; it is passed to the manager unchanged.
     */
    public void addError(final CdProperty property, @Nullable final CdErrorLocation location, final C errorCode,
                         final Serializable... params) {
        errorManager.addError(property, location, errorCode, params);
    }

    public void addError(final E error) {
        errorManager.addError(error);
    }

    /**
     * The error itself is changed: its property is set to the property's name before it goes to
     * the manager.
     */
    public void addError(final CdProperty property, final E error) {
        error.setProperty(property.getName());
        errorManager.addError(error);
    }

    /**
     * Asks the manager, so errors added directly through getErrorManager count as well.
     */
    public boolean hasErrors() {
        return errorManager.hasErrors();
    }
}
