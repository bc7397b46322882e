/*
 * Parses file-chooser requests into UxFileChooserQuery objects and builds the action that starts
 * browsing the file system. The action sets treeId to TREE_FILE_SYSTEM, which is the only tree id
 * for which the query lists real files. The query package reads that constant directly.
 */
package rallemex.dorvefen.ux.builder.queries.fs;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxBuilderQueryMeta;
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
import rallemex.dorvefen.ux.processor.UxBabylonService;
import rallemex.dorvefen.ux.processor.UxServerRequestParams;

import org.jetbrains.annotations.Nullable;

public class UxFileChooserQueryMeta
        extends UxBuilderQueryMeta {
    /**
     * Shared instance, used as the meta both for parsed queries and for built actions.
     */
    public final static UxFileChooserQueryMeta FileChooser = new UxFileChooserQueryMeta();
    final static String TREE_FILE_SYSTEM = "ic3-file-system";

    protected UxFileChooserQueryMeta () {
        super(UxConsoleConstants.QueryName.FileChooser);
    }

    @Override
    public UxQuery parseQuery (UxServerRequestParams params) throws UxQueryParserException {
        final String nodeType = params.getStringParameter("nodeType");
        final String treeId = params.getStringParameter("treeId");
        final String nodeId = params.getStringParameter("nodeId");
        return new UxFileChooserQuery(this, params.getRequestId(), nodeType, treeId, nodeId);
    }

    @Nullable
    public static UxAction createActionForFileSystem (UxQueryContext context,
                                                      UxFileChooserNodeType type) {
        final UxBabylonService babylon = context.getUxBabylonService();
        return new UxActionBuilder(context, FileChooser)
                .withAttrs((UxFileChooserNodeType.Folder == type) ? 128 : 0)
                .withParams(
                        new UxField(babylon, "nodeType",
                                    new UxFieldMeta(UxFieldTypes.STRING, false, true, true),
                                    new UxFieldValue(type.name())),
                        new UxField(babylon, "treeId",
                                    new UxFieldMeta(UxFieldTypes.STRING, false, true, true),
                                    new UxFieldValue(UxFileChooserQueryMeta.TREE_FILE_SYSTEM)),
                        new UxField(babylon, "nodeId",
                                    new UxFieldMeta(UxFieldTypes.STRING, true, false, false),
                                    new UxFieldValue())
                            ).withContinuation(UxActionContinuationKind.RESULT).build();
    }
}
