/*
 * Describes the CreateMdxFileDirectory query. It turns request parameters into a
 * UxCreateMdxFileDirectoryQuery and builds the client action that prompts for them. parseQuery
 * reads treeId and name with getExistingStringParameter but nodeId with getStringParameter, which
 * matches the @Nullable nodeId of the query. createAction declares the same three parameter names
 * that parseQuery reads. The treeId field is pre-filled with "ic3-mdx-queries", the only tree id
 * the query accepts. The nodeId and name fields start empty. A single shared instance,
 * CreateMdxFileDirectory, serves both as the parser and as the target of the built action.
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

public class UxCreateMdxFileDirectoryQueryMeta extends UxMdxConsoleQueryMeta {

    /**
     * Shared instance used by createAction. Its protected constructor is meant to keep it the one
     * instance in normal use.
     */
    public static final UxCreateMdxFileDirectoryQueryMeta CreateMdxFileDirectory = new UxCreateMdxFileDirectoryQueryMeta();


    protected UxCreateMdxFileDirectoryQueryMeta() {
        super(UxConsoleConstants.QueryName.CreateMdxFileDirectory);
    }



    // ==========================================================================================
    // UxQueryMeta

    @Override
    public UxQuery parseQuery(final UxServerRequestParams params) throws UxQueryParserException {
        final String treeId = params.getExistingStringParameter("treeId");
        final String nodeId = params.getStringParameter("nodeId");
        final String name = params.getExistingStringParameter("name");
        return new UxCreateMdxFileDirectoryQuery(this, params.getRequestId(), treeId, nodeId, name);
    }



    // ==========================================================================================
    // UxCreateMdxFileDirectoryQueryMeta

    public static @Nullable UxAction createAction(final UxQueryContext context) {
        final UxBabylonService babylon = context.getUxBabylonService();

        // The UxFieldMeta flags differ between the three fields, and the treeId field is the only
        // one with a default value. The RESULT continuation is set on the built action.
        return new UxActionBuilder(context, CreateMdxFileDirectory)
            .withParams(
                new UxField(babylon,
                            "treeId",
                            new UxFieldMeta(UxFieldTypes.STRING, false, true, true),
                            new UxFieldValue("ic3-mdx-queries")),
                new UxField(babylon,
                            "nodeId",
                            new UxFieldMeta(UxFieldTypes.STRING, false, false, false),
                            new UxFieldValue()),
                new UxField(babylon,
                            "name",
                            new UxFieldMeta(UxFieldTypes.STRING, true, false, true),
                            new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }

}
