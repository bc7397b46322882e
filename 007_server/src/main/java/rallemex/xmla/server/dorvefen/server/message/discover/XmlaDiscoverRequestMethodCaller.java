/*
 * A single-method callback that produces the rows for one Discover request type;
 * XmlaDiscoverRequestMethodCallers registers one instance per row set and dispatches to it.
 */
package rallemex.xmla.server.dorvefen.server.message.discover;

import rallemex.xmla.model.discover.IXmlaDiscover;
import rallemex.xmla.model.message.discover.XmlaDiscoverQuery;
import rallemex.xmla.server.dorvefen.server.engine.XmlaQueryContext;

import java.util.List;

public interface XmlaDiscoverRequestMethodCaller {
    List<? extends IXmlaDiscover> getDiscoverOOAnswer(XmlaQueryContext context, XmlaDiscoverQuery request);
}
