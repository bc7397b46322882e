package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.common.app.UxAppType;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.util.List;

@SuppressWarnings("unused")
public class UxHomeReplyPayload extends UxReplyPayload {

    private final UxAppType appType;
    private final List<UxHomeEntry> entries;

    /**
     * The entries list is stored as given, not copied, so later changes to it show in the reply.
     */
    public UxHomeReplyPayload(UxAppType appType, List<UxHomeEntry> entries) {
        this.appType = appType;
        this.entries = entries;
    }
}
