package rallemex.dorvefen.ux.common.validation;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One validation message: the property it is about (if any), its contexts and the text.
 */
@SuppressWarnings("unused")
public class UxValidationMessage implements UxSerializable {

    /**
     * Only ERROR makes UxValidationResult.hasErrors true; other levels never do.
     */
    private final UxStyleLevel level;
    @Nullable
    private final String property;
    @Nullable
    private final List<String> contexts;
    private final String message;

    /**
     * property and contexts are both null for an error that is not contextual.
     */
    public UxValidationMessage(UxStyleLevel level, @Nullable String property, @Nullable List<String> contexts, String message) {
        this.level = level;
        this.property = property;
        this.contexts = contexts;
        this.message = message;
    }

    public UxStyleLevel getLevel() {
        return level;
    }

    @Nullable
    public String getProperty() {
        return property;
    }

    public String getMessage() {
        return message;
    }
}
