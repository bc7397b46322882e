package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaService;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

/**
 * The XML of a schema definition to edit as text.
 */
public class UxSchemaDefFileQuery extends UxSchemaBuilderQuery {

    public UxSchemaDefFileQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId) {
        super(meta, requestId, schemaId);
    }

    @Override
    protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
        UxBuilderSchemaService service = queryContext.getPersistentSchemaService();
        // The revision is read under the lock; the XML is read by a separate call afterwards.
        int revNumber = service.readSchema(schemaId, (lock, schema) -> lock.getRevNumber());
        String xml = service.getSchemaDefXml(schemaId);
        // The reply carries the revision and the save action, so a later save sends back the
        // revision that was read.
        return UxReply.success(new UxSchemaDefFileReplyPayload(xml, revNumber, UxSaveSchemaDefFileQueryMeta.createAction(queryContext, schemaId)));
    }
}
