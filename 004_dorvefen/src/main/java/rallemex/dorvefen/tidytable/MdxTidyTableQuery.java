/*
 * A string map of custom table properties for the current query, built from the helper's naming
 * context, parsed query info and newly created meta information through GviJsonUtils.
 */
package rallemex.dorvefen.tidytable;

import rallemex.common.collection.CdStrPair;
import rallemex.dorvefen.gvi.GviJsonUtils;
import rallemex.dorvefen.mdx.gvi.GviMdxQueryMetaInformation;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectQueryInfo;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;

import java.util.HashMap;
import java.util.List;

public class MdxTidyTableQuery extends HashMap<String, String> {
    public MdxTidyTableQuery(MdxTidyTableHelper helper) {
        OlapNameContext context = helper.getContext();
        MdxSelectQueryInfo queryInfo = helper.getQueryInfo();
        GviMdxQueryMetaInformation metaInformation = helper.createGviQueryMetaInformation();
        List<CdStrPair> properties = GviJsonUtils.asCustomTableProperties(context, queryInfo, metaInformation);
        for (CdStrPair property : properties) {
            // Pairs are copied in order, so a later pair with the same key overwrites an earlier
            // one.
            put(property.fst, property.snd);
        }
    }
}
