package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * tableAdditionalInfo is optional text carried with the table and may be null.
 */
@SuppressWarnings("unused")
public class UxTableReplyPayload extends UxReplyPayload {

    private final UxTable table;
    @Nullable
    private final String tableAdditionalInfo;

    public UxTableReplyPayload(UxTable table, @Nullable String tableAdditionalInfo) {
        this.table = table;
        this.tableAdditionalInfo = tableAdditionalInfo;
    }
}
