package rallemex.dorvefen.ux.common.model;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * A model to edit and the action saving it (none when read-only).
 */
@SuppressWarnings("unused")
public class UxModelReplyPayload extends UxReplyPayload {

    private final UxModel model;
    /**
     * Null for a read-only model: the client gets no save action.
     */
    @Nullable
    private final UxAction save;

    public UxModelReplyPayload(UxModel model, @Nullable UxAction save) {
        this.model = model;
        this.save = save;
    }
}
