package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

/**
 * A two columns (property, value) table.
 */
@SuppressWarnings("unused")
public class UxPropertyTableReplyPayload extends UxReplyPayload {

    /**
     * Any UxTable is accepted; the two-column shape is up to the caller.
     */
    private final UxTable table;

    public UxPropertyTableReplyPayload(UxTable table) {
        this.table = table;
    }
}
