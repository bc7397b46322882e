package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;
import rallemex.dorvefen.ux.common.validation.UxValidationResult;

@SuppressWarnings("unused")
public class UxValidationPayload extends UxReplyPayload {

    /**
     * Serialized as a whole; nothing here inspects the result.
     */
    private final UxValidationResult validation;

    public UxValidationPayload(UxValidationResult validation) {
        this.validation = validation;
    }
}
