package rallemex.dorvefen.ux.mdx.queries.debug;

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
 * Meta of BrowseMdxDebugDetails: reads the debugger tree of the latest debug run of a schema. A debug run needs a
 * session, so no action is offered without one.
 */
public class UxBrowseMdxDebugDetailsQueryMeta extends UxMdxConsoleQueryMeta {

    /**
     * The instance that createAction builds its action for.
     */
    public static final UxBrowseMdxDebugDetailsQueryMeta BrowseMdxDebugDetails = new UxBrowseMdxDebugDetailsQueryMeta();

    protected UxBrowseMdxDebugDetailsQueryMeta() {
        super(UxConsoleConstants.QueryName.BrowseMdxDebugDetails);
    }

    @Override
    public UxQuery parseQuery(UxServerRequestParams params) throws UxQueryParserException {
        // Both parameters are required: the details are for one node, so nodeId cannot be left
        // out, unlike in BrowseMdxDebug.
        String schemaName = params.getExistingStringParameter("schemaName");
        List<Integer> nodeId = params.getExistingIntegersParameter("nodeId");
        return new UxBrowseMdxDebugDetailsQuery(this, params.getRequestId(), schemaName, nodeId);
    }

    @Nullable
    public static UxAction createAction(UxQueryContext context) {
        // Callers get null here and must offer no action.
        if (context.isSessionLess()) {
            return null;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, BrowseMdxDebugDetails)
            .withParams(
                new UxField(babylon, "schemaName", new UxFieldMeta(UxFieldTypes.STRING, true, false, true), new UxFieldValue()),
                new UxField(babylon, "nodeId", new UxFieldMeta(UxFieldTypes.STRING, false, true, true), new UxFieldValue()))
            .withContinuation(UxActionContinuationKind.RESULT)
            .build();
    }
}
