package rallemex.dorvefen.gwt.base.shared.comm.request;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * Base of the queries of the portlets.
 */
public abstract class GwtAbstractQuery<REPLY extends GwtInfo> extends GwtQuery<REPLY> {
	private static final long serialVersionUID = 4563812350198271364L;

	/**
	 * Adds no state nor behavior over GwtQuery; it is only a type marker.
	 */
	protected GwtAbstractQuery() {
	}
}
