package rallemex.dorvefen.ux.builder.queries.revisions;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.table.UxTable;
import rallemex.dorvefen.ux.common.table.UxTableOptions;
import rallemex.dorvefen.ux.common.table.UxTableWithUseCasesReplyPayload;

import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * The revisions of a schema definition; each can be viewed, downloaded, restored or bookmarked.
 */
public class UxSchemaDefRevisionsQuery extends UxSchemaBuilderQuery {

    @Nullable
    private final UxTableOptions tableOptions;

    public UxSchemaDefRevisionsQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, @Nullable UxTableOptions tableOptions) {
        super(meta, requestId, schemaId);
        this.tableOptions = tableOptions;
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        // The row actions are in display order: view, download, restore, bookmark. Each one
        // identifies the revision by its revision file name. Null actions are dropped by the
        // table.
        UxTable table = UxSchemaDefRevisionsTable.create(queryContext, tableOptions, queryContext.getPersistentSchemaService().getRevisions(schemaId),
            revision -> Arrays.asList(
                UxSchemaDefRevisionQueryMeta.createAction(queryContext, schemaId, revision.getRevFileName()),
                UxDownloadSchemaDefRevisionQueryMeta.createAction(queryContext, schemaId, revision.getRevFileName()),
                UxRestoreSchemaDefRevisionQueryMeta.createAction(queryContext, schemaId, revision.getRevFileName()),
                UxBookmarkSchemaDefRevisionQueryMeta.createAction(queryContext, schemaId, revision.getRevFileName())));
        return UxReply.success(new UxTableWithUseCasesReplyPayload(table));
    }
}
