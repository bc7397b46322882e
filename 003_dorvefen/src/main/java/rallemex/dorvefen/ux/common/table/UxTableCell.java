package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;
import rallemex.dorvefen.ux.common.style.UxStylePresentation;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One cell: the displayed text, an optional raw value used for sorting, and optional navigation
 * (use case, action, URL) or actions.
 */
@SuppressWarnings("unused")
public class UxTableCell implements UxSerializable {

    @Nullable private final String text;
    @Nullable private final UxUseCase useCase;
    @Nullable private final UxAction action;
    @Nullable private final String url;
    /**
     * Not final: withStyle can replace the level given to the constructor.
     */
    @Nullable private UxStyleLevel level;
    @Nullable private final List<UxAction> actions;
    @Nullable private Object value;
    @Nullable private UxStylePresentation presentation;

    public UxTableCell(@Nullable String text) {
        // Text only; every other property is null.
        this(text, null, null, null, null, null);
    }

    public UxTableCell(@Nullable String text, @Nullable UxUseCase useCase) {
        this(text, useCase, null, null, null, null);
    }

    public UxTableCell(@Nullable String text, @Nullable UxUseCase useCase, @Nullable UxAction action, @Nullable String url,
                       @Nullable UxStyleLevel level, @Nullable List<UxAction> actions) {
        this.text = text;
        this.useCase = useCase;
        this.action = action;
        this.url = url;
        this.level = level;
        this.actions = actions;
    }

    @Nullable
    public String getText() {
        return text;
    }

    @Nullable
    public Object getValue() {
        // Sorting falls back to the text unless a raw value is set; a size stored as a Long sorts
        // numerically while its text shows a formatted size.
        return value != null ? value : text;
    }

    /**
     * Mutates this cell and returns it, so set the value before the cell is shared.
     */
    public UxTableCell withValue_(@Nullable Object value) {
        this.value = value;
        return this;
    }

    public UxTableCell withStyle(UxStylePresentation presentation) {
        this.presentation = presentation;
        return this;
    }

    /**
     * Replaces any level passed to the constructor.
     */
    public UxTableCell withStyle(UxStyleLevel level) {
        this.level = level;
        return this;
    }
}
