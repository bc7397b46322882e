package rallemex.dorvefen.ux.mdx.queries.browser;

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

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Browses the entities of a schema; without nodeId the roots are returned, with moreParentNodeId
 * the next children of a partially loaded node.
 */
public class UxBrowseSchemaQueryMeta extends UxMdxConsoleQueryMeta {

    /**
     * The instance that createAction builds its action for.
     */
    public static final UxBrowseSchemaQueryMeta BrowseSchema = new UxBrowseSchemaQueryMeta();

    protected UxBrowseSchemaQueryMeta() {
        super(UxConsoleConstants.QueryName.BrowseSchema);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // Only schemaName is required; the other parameters may be absent and then stay null.
        String schemaName = params.getExistingStringParameter("schemaName");
        String treeId = params.getStringParameter("treeId");
        // Node ids are lists of child positions from the root, like the id of
        // UxSchemaBrowsingNode.
        List<Integer> nodeId = params.getIntegersParameter("nodeId");
        List<Integer> moreParentNodeId = params.getIntegersParameter("moreParentNodeId");
        Integer moreParentPos = params.getIntegerParameter("moreParentPos");
        return new UxBrowseSchemaQuery(this, params.getRequestId(), schemaName, treeId, nodeId, moreParentNodeId, moreParentPos);
    }

    /**
     * Field names must stay equal to the parameter names read in parseQuery, or calls built from
     * this action lose their values.
     */
    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        UxBabylonService babylon = context.getUxBabylonService();
        // nodeId and moreParentNodeId are declared as STRING fields while parseQuery reads them as
        // integer lists; moreParentPos is the only INTEGER field.
        return new UxActionBuilder(context, BrowseSchema)
            .withParams(
                new UxField(babylon, "schemaName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()),
                new UxField(babylon, "treeId", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()),
                new UxField(babylon, "nodeId", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()),
                new UxField(babylon, "moreParentNodeId", new UxFieldMeta(UxFieldTypes.STRING, false, true, false), new UxFieldValue()),
                new UxField(babylon, "moreParentPos", new UxFieldMeta(UxFieldTypes.INTEGER, false, true, false), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
