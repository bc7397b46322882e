package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

@SuppressWarnings("unused")
public class UxMessageReplyPayload extends UxReplyPayload {

    /**
     * The only field of its own; navigation decorations come from the base class.
     */
    private final String message;

    public UxMessageReplyPayload(String message) {
        this.message = message;
    }
}
