/*
 * Describes the GetMdxFileContent query. parseQuery reads a single "path" parameter with
 * getExistingStringParameter and wraps it in a UxGetMdxFileContentQuery. createAction builds the
 * matching client action with one empty "path" string field and a RESULT continuation. The shared
 * GetMdxFileContent instance is used both to parse requests and as the target of the built action.
 * No tree id is involved, unlike the listing, create and delete queries.
 */
package rallemex.dorvefen.ux.mdx.queries.files;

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
import rallemex.dorvefen.ux.console.UxConsoleConstants;
import rallemex.dorvefen.ux.mdx.UxMdxConsoleQueryMeta;
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxGetMdxFileContentQueryMeta extends UxMdxConsoleQueryMeta {

    /**
     * Shared instance referenced from createAction.
     */
    public static final UxGetMdxFileContentQueryMeta GetMdxFileContent = new UxGetMdxFileContentQueryMeta();


    protected UxGetMdxFileContentQueryMeta() {
        super(UxConsoleConstants.QueryName.GetMdxFileContent);
    }



    // ==========================================================================================
    // UxQueryMeta

    @Override
    public UxQuery parseQuery(final UxServerRequestParams params) throws UxQueryParserException {
        final String path = params.getExistingStringParameter("path");
        return new UxGetMdxFileContentQuery(this, params.getRequestId(), path);
    }




    // ==========================================================================================
    // UxGetMdxFileContentQueryMeta

    public static @Nullable UxAction createAction(final UxQueryContext context) {
        final UxBabylonService babylon = context.getUxBabylonService();

        return new UxActionBuilder(context, GetMdxFileContent)
            .withParams(
                new UxField(babylon,
                            "path",
                            new UxFieldMeta(UxFieldTypes.STRING, true, false, true),
                            new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }


}
