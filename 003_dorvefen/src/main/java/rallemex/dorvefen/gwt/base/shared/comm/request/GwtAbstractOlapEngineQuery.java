package rallemex.dorvefen.gwt.base.shared.comm.request;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * Base of the queries processed by the OLAP engine.
 */
public abstract class GwtAbstractOlapEngineQuery<REPLY extends GwtInfo> extends GwtAbstractQuery<REPLY> {
	private static final long serialVersionUID = -7105238411693427402L;

	/**
	 * Adds no state; only marks a query as one handled by the OLAP engine.
	 */
	protected GwtAbstractOlapEngineQuery() {
	}
}
