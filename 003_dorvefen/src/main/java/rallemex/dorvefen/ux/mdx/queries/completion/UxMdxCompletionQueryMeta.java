package rallemex.dorvefen.ux.mdx.queries.completion;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionBuilder;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.field.UxFieldMeta;
import rallemex.dorvefen.ux.common.field.UxFieldTypes;
import rallemex.dorvefen.ux.common.field.UxFieldValue;
import rallemex.dorvefen.ux.common.query.UxQuery;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.query.UxQueryParserException;
import rallemex.dorvefen.ux.common.reply.UxErrorCode;
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

/**
 * Code completion of the MDX editor: the suggestions at an offset of an MDX text.
 */
public class UxMdxCompletionQueryMeta extends UxMdxConsoleQueryMeta {

    public static final UxMdxCompletionQueryMeta MdxCompletion = new UxMdxCompletionQueryMeta();

    /**
     * Used when the request does not say how many suggestions it wants.
     */
    private static final int DEFAULT_MAX_COUNT = 100;

    protected UxMdxCompletionQueryMeta() {
        super(UxConsoleConstants.QueryName.MdxCompletion);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // kind and maxCount are optional and fall back to CONSOLE_QUERY and DEFAULT_MAX_COUNT
        // below; schemaName may stay null.
        UxMdxCompletionKind kind = params.getEnumParameter(UxMdxCompletionKind.class, "kind");
        Integer maxCount = params.getIntegerParameter("maxCount");
        String schemaName = params.getStringParameter("schemaName");
        String mdx = params.getStringParameter("mdx");
        Integer offset = params.getIntegerParameter("offset");
        // mdx and offset are required but read as optional, so their absence is reported here as
        // PARAM_MISSING naming the parameter.
        if (mdx == null) {
            throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "mdx");
        }
        if (offset == null) {
            throw new UxQueryParserException(UxErrorCode.PARAM_MISSING, "offset");
        }
        // Only a missing maxCount is replaced: maxCount=20 stays 20, no maxCount gives 100.
        return new UxMdxCompletionQuery(this, params.getRequestId(),
                                        kind != null ? kind : UxMdxCompletionKind.CONSOLE_QUERY,
                                        maxCount != null ? maxCount : DEFAULT_MAX_COUNT,
                                        schemaName, mdx, offset);
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context, UxMdxCompletionKind kind) {
        UxBabylonService babylon = context.getUxBabylonService();
        // Field names match parseQuery; maxCount is not among them, so calls made from this action
        // get the default of 100.
        return new UxActionBuilder(context, MdxCompletion)
            .withParams(
                new UxField(babylon, "kind", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue(kind.name())),
                new UxField(babylon, "schemaName", new UxFieldMeta(UxFieldTypes.STRING, true, false, false), new UxFieldValue()),
                new UxField(babylon, "mdx", new UxFieldMeta(UxFieldTypes.MDX, true, false, true), new UxFieldValue()),
                new UxField(babylon, "offset", new UxFieldMeta(UxFieldTypes.INTEGER, true, false, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
