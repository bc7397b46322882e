package rallemex.dorvefen.gwt.server.requesthandler.common;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

/**
 * Processes one type of GWT query (see GwtQueryHandlerDispatcher).
 */
public interface GwtQueryHandler<REQUEST extends GwtQuery<REPLY>, REPLY extends GwtInfo> {

    /**
     * Called once per request of this type with the context of the calling user.
     */
    REPLY handle(DorveFenGwtServerRequestContext requestContext, REQUEST request);
}
