package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * Fields are read only by serialization, hence the suppressed unused warnings.
 */
@SuppressWarnings("unused")
public class UxErrorReplyPayload extends UxReplyPayload {

    @Nullable private final String code;
    private final String message;
    @Nullable private final String detailedInformation;

    /**
     * Code may be null; message is always expected.
     */
    public UxErrorReplyPayload(@Nullable String code, String message) {
        // No detailed information.
        this(code, message, null);
    }

    public UxErrorReplyPayload(@Nullable String code, String message, @Nullable String detailedInformation) {
        this.code = code;
        this.message = message;
        this.detailedInformation = detailedInformation;
    }
}
