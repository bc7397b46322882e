package rallemex.dorvefen.ux.common.reply.payload;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.style.UxStyleLevel;

/**
 * A message shown above the reply content.
 */
@SuppressWarnings("unused")
public class UxReplyPayloadWarning implements UxSerializable {

    /**
     * Level and message are both expected; the level decides how the message is styled.
     */
    private final UxStyleLevel level;
    private final String message;

    public UxReplyPayloadWarning(UxStyleLevel level, String message) {
        this.level = level;
        this.message = message;
    }
}
