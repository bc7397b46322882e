package rallemex.dorvefen.ux.builder.queries.schema;

import rallemex.common.exception.CdError;
import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;
import rallemex.dorvefen.ux.builder.queries.schema.UxSchemaDefOperationQuery;
import rallemex.dorvefen.ux.common.reply.UxAttachmentExReply;

import java.nio.charset.StandardCharsets;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Downloads the XML file of a schema definition.
 */
@SuppressWarnings("unused")
public class UxDownloadSchemaDefFileQueryMeta extends UxSchemaBuilderQueryMeta {

    /**
     * The one shared instance; createAction builds actions that point to it.
     */
    public static final UxDownloadSchemaDefFileQueryMeta DownloadSchemaDefFile = new UxDownloadSchemaDefFileQueryMeta();

    protected UxDownloadSchemaDefFileQueryMeta() {
        super(UxConsoleConstants.QueryName.DownloadSchemaDefFile);
    }

    @Override
    protected UxQuery doParseQuery(UxServerRequestParams params, UxSchemaId schemaId) throws UxQueryParserException {
        return new UxSchemaDefOperationQuery(this, params.getRequestId(), schemaId, (context, service, id) -> {
            // The XML and the file name come from two separate service calls, so the name is not
            // tied to the lock of the XML read.
            String xml = service.getSchemaDefXml(id);
            String fileName = service.getSchemaFile(id).getName();
            // The writer captures the XML read above and encodes it as UTF-8 only when the
            // attachment is written out; the file name and type come from here.
            return new UxAttachmentExReply(fileName, "application/xml", out -> out.write(xml.getBytes(StandardCharsets.UTF_8)));
        });
    }
    @Nullable
    public static UxAction createAction(UxQueryContext context, UxSchemaId schemaId) {
        UxBabylonService babylon = context.getUxBabylonService();
        // The action takes no parameters and needs no confirmation.
        return new UxActionBuilder(context, DownloadSchemaDefFile, schemaId)
            .build();
    }

    /**
     * This makes the reply go out as an attached file instead of an inline payload.
     */
    @Override
    public boolean isReplyAttached() {
        return true;
    }
}
