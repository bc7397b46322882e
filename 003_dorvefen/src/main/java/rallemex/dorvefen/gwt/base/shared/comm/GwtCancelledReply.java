package rallemex.dorvefen.gwt.base.shared.comm;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * Reply of a query cancelled (by the user or on timeout) before it produced its result.
 */
public class GwtCancelledReply extends GwtReply<GwtInfo> {
	private static final long serialVersionUID = -6370958377163460165L;

	protected GwtCancelledReply() {
		//serialization purpose
	}

	/**
	 * Always built with a null payload, so getPayload() of a cancelled reply is null.
	 */
	public GwtCancelledReply(GwtQuery command) {
		super(command, null);
	}
}
