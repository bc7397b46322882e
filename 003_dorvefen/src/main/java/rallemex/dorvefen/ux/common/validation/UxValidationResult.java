package rallemex.dorvefen.ux.common.validation;

import rallemex.dorvefen.ux.UxResultDockName;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Validation messages of a model or a request, with an optional synopsis and dock name.
 */
@SuppressWarnings("unused")
public class UxValidationResult implements UxSerializable {

    private final List<UxValidationMessage> messages;
    @Nullable private UxValidationSynopsis synopsis;
    @Nullable private UxResultDockName dockName;
    @Nullable private UxJavaNativeErrors javaNativeErrors;

    public UxValidationResult() {
        this(new ArrayList<>());
    }

    /**
     * The list is kept, not copied, and add writes into it, so it must be modifiable.
     */
    public UxValidationResult(List<UxValidationMessage> messages) {
        this.messages = messages;
    }

    public UxValidationResult add(UxValidationMessage message) {
        messages.add(message);
        return this;
    }

    public List<UxValidationMessage> getMessages() {
        return messages;
    }

    /**
     * True only for an ERROR-level message; an empty result, or one with only other levels, has no
     * errors.
     */
    public boolean hasErrors() {
        for (UxValidationMessage message : messages) {
            if (message.getLevel() == UxStyleLevel.ERROR) {
                return true;
            }
        }
        return false;
    }

    /**
     * The with methods change this result and return it, for chaining; null clears the setting.
     */
    public UxValidationResult withSynopsis(@Nullable UxValidationSynopsis synopsis) {
        this.synopsis = synopsis;
        return this;
    }

    public UxValidationResult withDockName(@Nullable UxResultDockName dockName) {
        this.dockName = dockName;
        return this;
    }

    public UxValidationResult withJavaNativeErrors(@Nullable UxJavaNativeErrors javaNativeErrors) {
        this.javaNativeErrors = javaNativeErrors;
        return this;
    }
}
