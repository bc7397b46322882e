package rallemex.dorvefen.ux.common.action;

import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Reply of an action: its result or status, extra values and the continuation.
 */
@SuppressWarnings("unused")
public class UxActionResultReplyPayload extends UxReplyPayload {

    @Nullable private final UxActionStatus status;
    @Nullable private final UxActionResult result;
    /**
     * extra and continuation are optional and may be null with either a status or a result.
     */
    @Nullable private final Map<String, UxSerializable> extra;
    @Nullable private final UxActionContinuation continuation;

    /**
     * The public constructors set either a status or a result, never both. The private one leaves
     * the other null.
     */
    public UxActionResultReplyPayload(UxActionStatus status, @Nullable Map<String, UxSerializable> extra, @Nullable UxActionContinuation continuation) {
        this(status, null, extra, continuation);
    }

    public UxActionResultReplyPayload(@Nullable UxActionResult result, @Nullable Map<String, UxSerializable> extra, @Nullable UxActionContinuation continuation) {
        this(null, result, extra, continuation);
    }

    private UxActionResultReplyPayload(@Nullable UxActionStatus status, @Nullable UxActionResult result, @Nullable Map<String, UxSerializable> extra,
                                       @Nullable UxActionContinuation continuation) {
        this.status = status;
        this.result = result;
        this.extra = extra;
        this.continuation = continuation;
    }

    /**
     * Both flags are false for a status-only reply because they are read from the result alone.
     */
    @Override
    public boolean isMdxOnError() {
        return result != null && result.isMdxOnError();
    }

    @Override
    public boolean serializeSpecialFloatingPointValues() {
        return result != null && result.serializeSpecialFloatingPointValues();
    }
}
