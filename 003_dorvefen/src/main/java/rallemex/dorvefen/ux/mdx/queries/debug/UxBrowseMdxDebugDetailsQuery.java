package rallemex.dorvefen.ux.mdx.queries.debug;

import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.goodies.debugger.model.OlapMdxDebugNode;
import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.UxFieldKind;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;
import rallemex.dorvefen.ux.mdx.queries.debug.result.UxMdxDebugBrowsingNodeDetails;
import rallemex.dorvefen.ux.mdx.queries.debug.result.UxMdxDebugBrowsingNodeInfo;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The details of one node of the debugger tree: evaluated tuple, time, cache use, return value
 * and the informations collected during the evaluation.
 */
public class UxBrowseMdxDebugDetailsQuery extends UxAbstractMdxDebugQuery {

    /**
     * The meta reads nodeId with getExistingIntegersParameter, so here it is present, unlike in
     * BrowseMdxDebug.
     */
    protected UxBrowseMdxDebugDetailsQuery(UxQueryMeta meta, OlapRequestId requestId, String schemaName, List<Integer> nodeId) {
        super(meta, requestId, schemaName, nodeId);
    }

    @Override
    protected UxReply executeQuery(UxQueryContext queryContext) {
        // A missing run or node is not an error: the reply succeeds with a single not-available
        // line and no range.
        OlapMdxDebugNode node = lookupNode(queryContext);
        List<UxMdxDebugBrowsingNodeInfo> infos = new ArrayList<>();
        if (node == null) {
            UxBabylonService babylon = queryContext.getUxBabylonService();
            infos.add(new UxMdxDebugBrowsingNodeInfo(babylon.translate("debugTitle"), babylon.translate("notAvailable")));
            return UxReply.actionSuccess(new UxMdxDebugBrowsingNodeDetails(infos, null));
        }
        UxBabylonService babylon = queryContext.getUxBabylonService();
        OlapNameContext nameContext = queryContext.getOlapEngineRequestContext().getNameContext();

        // The order of these calls is the order of the infos in the reply; add drops those not
        // required in the UX.
        add(infos, babylon.translate("debugTitle"), node.getTitle(nameContext), UxFieldKind.MDX);
        add(infos, babylon.translate("debugFormula"), node.getFormula(), UxFieldKind.MDX);
        add(infos, babylon.translate("debugTuple"), node.getTuple(nameContext), UxFieldKind.MDX);
        add(infos, babylon.translate("debugExecTime"), node.getExecTimeMillisAsString(), UxFieldKind.NUMBER);
        // String.valueOf gives the text "true" or "false".
        add(infos, babylon.translate("debugCached"), String.valueOf(node.isEvalCached()), UxFieldKind.TEXT);
        add(infos, babylon.translate("debugReturnType"), node.getReturnType(), UxFieldKind.TEXT);
        add(infos, babylon.translate("debugReturnValue"), node.getReturnValue(nameContext), UxFieldKind.TEXT);
        add(infos, babylon.translate("debugReturnValueExtraInfo"), node.getReturnValueExtraInfo(nameContext), UxFieldKind.TEXT);
        add(infos, babylon.translate("debugFastCrossjoinNonEmptyBehavior"), node.getFastCrossjoinNonEmptyBehavior(), UxFieldKind.TEXT);
        add(infos, babylon.translate("debugDefaultMembers"), node.getDefaultMembers(nameContext), UxFieldKind.MDX);
        // getInfos may be null; its entries come after the fixed ones, with their names
        // untranslated.
        if (node.getInfos() != null) {
            for (OlapMdxDebugNode.Info info : node.getInfos()) {
                add(infos, info.name, info.value, UxFieldKind.TEXT);
            }
        }

        OlapMdxDebugNode.Range range = node.getRange();
        // Without a range the details point to no place in the MDX text.
        UxMdxRange mdxRange = range != null ? new UxMdxRange(range.from, range.to, range.lineNumber) : null;
        return UxReply.actionSuccess(new UxMdxDebugBrowsingNodeDetails(infos, mdxRange));
    }

    /**
     * Empty values are not shown.
     */
    private static void add(List<UxMdxDebugBrowsingNodeInfo> infos, String name, @Nullable String value, UxFieldKind kind) {
        // The info is built first because isRequiredInUX, not this method, decides whether it is
        // kept.
        UxMdxDebugBrowsingNodeInfo info = new UxMdxDebugBrowsingNodeInfo(name, value, kind);
        if (info.isRequiredInUX()) {
            infos.add(info);
        }
    }
}
