/*
 * Describes the DeleteMdxFile query. parseQuery reads treeId and nodeId with
 * getExistingStringParameter and builds a UxDeleteMdxFileQuery. createAction builds the matching
 * client action. In that action, treeId is pre-filled with "ic3-mdx-queries", the only value the
 * query acts on, and nodeId starts empty. The nodeId field uses the same UxFieldMeta flags as the
 * name field of the create-directory action. The shared DeleteMdxFile instance is used both to
 * parse requests and as the target of the built action.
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

public class UxDeleteMdxFileQueryMeta extends UxMdxConsoleQueryMeta {

    /**
     * Shared instance passed to UxActionBuilder in createAction.
     */
    public static final UxDeleteMdxFileQueryMeta DeleteMdxFile = new UxDeleteMdxFileQueryMeta();


    protected UxDeleteMdxFileQueryMeta() {
        super(UxConsoleConstants.QueryName.DeleteMdxFile);
    }



    // ==========================================================================================
    // UxQueryMeta

    @Override
    public UxQuery parseQuery(final UxServerRequestParams params) throws UxQueryParserException {
        final String treeId = params.getExistingStringParameter("treeId");
        final String nodeId = params.getExistingStringParameter("nodeId");
        return new UxDeleteMdxFileQuery(this, params.getRequestId(), treeId, nodeId);
    }



    // ==========================================================================================
    // UxDeleteMdxFileQueryMeta

    public static @Nullable UxAction createAction(final UxQueryContext context) {
        final UxBabylonService babylon = context.getUxBabylonService();

        return new UxActionBuilder(context, DeleteMdxFile)
            .withParams(
                new UxField(babylon,
                            "treeId",
                            new UxFieldMeta(UxFieldTypes.STRING, false, true, true),
                            new UxFieldValue("ic3-mdx-queries")),
                new UxField(babylon,
                            "nodeId",
                            new UxFieldMeta(UxFieldTypes.STRING, true, false, true),
                            new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

}
