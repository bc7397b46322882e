package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * A text content of a schema definition (XML, script...) with the revision it was read at and the
 * action saving it.
 */
@SuppressWarnings("unused")
public class UxSchemaDefFileReplyPayload extends UxReplyPayload {

    private final String content;
    private final int revNumber;
    /**
     * This is null when no save action was built; the createAction that supplies it is declared
     * nullable.
     */
    @Nullable
    private final UxAction save;

    public UxSchemaDefFileReplyPayload(String content, int revNumber, @Nullable UxAction save) {
        this.content = content;
        this.revNumber = revNumber;
        this.save = save;
    }
}
