/*
 * Describes the GetMdxFiles listing query. parseQuery reads treeId and nodeId with
 * getStringParameter, so either may be null. It builds a UxGetMdxFilesQuery, which answers a null
 * or foreign treeId with a tree of null nodes. createAction builds the client action. Its treeId
 * field is pre-filled with "ic3-mdx-queries", and its nodeId field starts empty, which means the
 * query lists the repository root. The shared GetMdxFiles instance serves as both the parser and
 * the target of the built action.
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

public class UxGetMdxFilesQueryMeta extends UxMdxConsoleQueryMeta {

    /**
     * Shared instance passed to UxActionBuilder in createAction.
     */
    public static final UxGetMdxFilesQueryMeta GetMdxFiles = new UxGetMdxFilesQueryMeta();


    protected UxGetMdxFilesQueryMeta() {
        super(UxConsoleConstants.QueryName.GetMdxFiles);
    }



    // ==========================================================================================
    // UxQueryMeta

    @Override
    public UxQuery parseQuery(final UxServerRequestParams params) throws UxQueryParserException {
        final String treeId = params.getStringParameter("treeId");
        final String nodeId = params.getStringParameter("nodeId");
        return new UxGetMdxFilesQuery(this, params.getRequestId(), treeId, nodeId);
    }



    // ==========================================================================================
    // UxGetMdxFilesQueryMeta

    public static @Nullable UxAction createAction(final UxQueryContext context) {
        final UxBabylonService babylon = context.getUxBabylonService();

        return new UxActionBuilder(context, GetMdxFiles)
            .withParams(
                new UxField(babylon,
                            "treeId",
                            new UxFieldMeta(UxFieldTypes.STRING, false, true, true),
                            new UxFieldValue("ic3-mdx-queries")),
                new UxField(babylon,
                            "nodeId",
                            new UxFieldMeta(UxFieldTypes.STRING, true, false, false),
                            new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

}
