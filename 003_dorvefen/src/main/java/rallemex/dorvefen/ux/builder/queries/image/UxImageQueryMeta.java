package rallemex.dorvefen.ux.builder.queries.image;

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
import rallemex.dorvefen.builder.ux.meta.datasource.UxBuilderDataSourceType;
import rallemex.dorvefen.builder.ux.meta.datasource.UxImage;
import rallemex.dorvefen.ux.builder.queries.datasource.create.UxBuilderDataSourceTypes;
import rallemex.dorvefen.ux.builder.queries.schema.UxBuilderOperationQuery;
import rallemex.dorvefen.ux.common.reply.UxAttachmentExReply;
import rallemex.dorvefen.ux.common.reply.UxNotFoundReply;
import rallemex.dorvefen.ux.common.url.UxUrl;

import java.io.InputStream;
import java.net.URL;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * An image of the builder (e.g. of a data source type), by its id.
 */
@SuppressWarnings("unused")
public class UxImageQueryMeta extends UxBuilderQueryMeta {

    /**
     * Single shared instance; the constructor is protected, so callers normally go through this
     * constant.
     */
    public static final UxImageQueryMeta Image = new UxImageQueryMeta();

    protected UxImageQueryMeta() {
        super(UxConsoleConstants.QueryName.Image);
    }

    /**
     * This overrides parseQuery itself rather than doParseQuery, because an image is requested by
     * id alone, without a schema id.
     */
    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        String id = params.getExistingStringParameter("id");
        // The type and its image are looked up only when the query runs, not while it is parsed.
        return new UxBuilderOperationQuery(this, params.getRequestId(), (context, service) -> {
            UxBuilderDataSourceType type = UxBuilderDataSourceTypes.type(context, id);
            // An unknown id, a type without an image, and an image without a resource all end in
            // the same not-found reply carrying the id.
            UxImage image = type != null ? type.getImage() : null;
            URL resource = image != null ? image.getResource() : null;
            if (resource == null) {
                return new UxNotFoundReply(id);
            }
            // image cannot be null here, because a non-null resource is only ever taken from a
            // non-null image.
            String name = image.getResourceName();
            // The suffix check is case-sensitive: "logo.svg" gives image/svg+xml, while "logo.SVG"
            // falls back to application/octet-stream.
            String mimeType = name.endsWith(".svg") ? "image/svg+xml" : name.endsWith(".png") ? "image/png" : "application/octet-stream";
            // The resource is opened only when the reply body is written. Try-with-resources
            // closes it even if the copy fails.
            return new UxAttachmentExReply(name, mimeType, out -> {
                try (InputStream in = resource.openStream()) {
                    in.transferTo(out);
                }
            });
        });
    }
    public UxUrl createQueryUrl(String id) {
        return createQueryUrl().addParam("id", id);
    }

    /**
     * The reply is sent as an attachment (the image bytes) rather than as a payload.
     */
    @Override
    public boolean isReplyAttached() {
        return true;
    }
}
