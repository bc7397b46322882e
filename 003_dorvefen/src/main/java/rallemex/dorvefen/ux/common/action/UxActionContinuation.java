package rallemex.dorvefen.ux.common.action;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.url.UxUrl;

import org.jetbrains.annotations.Nullable;

/**
 * What the client does once an action succeeded (e.g. open a URL).
 */
@SuppressWarnings("unused")
public class UxActionContinuation implements UxSerializable {

    private final UxActionContinuationKind kind;
    @Nullable
    private final UxUrl url;

    /**
     * url may be null, since the constructor does not require one for any kind.
     */
    public UxActionContinuation(UxActionContinuationKind kind, @Nullable UxUrl url) {
        this.kind = kind;
        this.url = url;
    }
}
