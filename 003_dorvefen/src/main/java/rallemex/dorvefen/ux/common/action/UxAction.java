package rallemex.dorvefen.ux.common.action;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An action offered to the client: the query URL to call with its parameters, how to present it
 * and what to do with the result. Built with UxActionBuilder.
 */
@SuppressWarnings("unused")
public class UxAction implements UxSerializable {

    /**
     * Every field is serialized for the client, but only id, caption and URL have getters.
     */
    private final String id;
    private final String caption;
    private final UxUrl url;
    /**
     * Optional parts stay null when the builder did not set them: no params, no confirmation
     * message, no continuation, no use case and no placement.
     */
    @Nullable private final List<UxField> params;
    @Nullable private final String okCancel;
    @Nullable private final UxActionContinuationKind continuation;
    @Nullable private final UxUseCase useCase;
    @Nullable private final Integer placement;
    private final int attrs;
    @Nullable private final String additionalInfo;

    /**
     * Package-private, so actions come from UxActionBuilder, which returns null instead of an
     * action when the user is not authorized.
     */
    UxAction(String id, String caption, UxUrl url, @Nullable List<UxField> params, @Nullable String okCancel,
             @Nullable UxActionContinuationKind continuation, @Nullable UxUseCase useCase, @Nullable Integer placement, int attrs,
             @Nullable String additionalInfo) {
        this.id = id;
        this.caption = caption;
        this.url = url;
        this.params = params;
        this.okCancel = okCancel;
        this.continuation = continuation;
        this.useCase = useCase;
        this.placement = placement;
        this.attrs = attrs;
        this.additionalInfo = additionalInfo;
    }

    public String getId() {
        return id;
    }

    public String getCaption() {
        return caption;
    }

    public UxUrl getUrl() {
        return url;
    }
}
