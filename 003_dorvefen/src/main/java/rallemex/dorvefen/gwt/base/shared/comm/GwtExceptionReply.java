/*
 * Abstract reply that carries an error back for a query: it passes a null payload to the parent,
 * and subclasses supply the message text through getInfo.
 */
package rallemex.dorvefen.gwt.base.shared.comm;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

public abstract class GwtExceptionReply extends GwtReply<GwtInfo> {
	private static final long serialVersionUID = -4874344260818259769L;

	@SuppressWarnings("unused")
	protected GwtExceptionReply() {
		//serialization purpose
	}

	public GwtExceptionReply(GwtQuery command) {
		super(command, null);
	}

	public abstract String getInfo();
}
