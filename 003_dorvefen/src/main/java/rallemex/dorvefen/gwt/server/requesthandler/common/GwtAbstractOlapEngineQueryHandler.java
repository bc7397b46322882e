package rallemex.dorvefen.gwt.server.requesthandler.common;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * Base of the handlers of the queries processed by the OLAP engine.
 */
public abstract class GwtAbstractOlapEngineQueryHandler<REQUEST extends GwtQuery<REPLY>, REPLY extends GwtInfo> extends GwtAbstractQueryHandler<REQUEST, REPLY> {
}
