package rallemex.dorvefen.ux.common.table;

import rallemex.dorvefen.ux.common.reply.payload.UxReplyPayload;

import org.jetbrains.annotations.Nullable;

/**
 * A table whose cells may open use cases, with its search and filter meta.
 */
@SuppressWarnings("unused")
public class UxTableWithUseCasesReplyPayload extends UxReplyPayload {

    @Nullable
    private final UxTableMeta tableMeta;
    private final UxTable table;

    /**
     * tableMeta stays null, so no search box or filters are described with this table.
     */
    public UxTableWithUseCasesReplyPayload(UxTable table) {
        this(null, table);
    }

    public UxTableWithUseCasesReplyPayload(@Nullable UxTableMeta tableMeta, UxTable table) {
        this.tableMeta = tableMeta;
        this.table = table;
    }
}
