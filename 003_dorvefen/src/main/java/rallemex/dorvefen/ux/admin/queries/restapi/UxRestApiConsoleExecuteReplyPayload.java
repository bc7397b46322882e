package rallemex.dorvefen.ux.admin.queries.restapi;

import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The JSON reply of a REST API call made from the REST API console.
 */
@SuppressWarnings("unused")
public class UxRestApiConsoleExecuteReplyPayload extends UxReplyPayload {

    /**
     * Stored as given, null included. Nothing in this class reads it, hence the unused warning is
     * silenced.
     */
    @Nullable
    private final Map<?, ?> reply;

    public UxRestApiConsoleExecuteReplyPayload(@Nullable Map<?, ?> reply) {
        this.reply = reply;
    }
}
