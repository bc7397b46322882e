package rallemex.dorvefen.gwt.base.shared.comm;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * The reply to a GWT query: the query it answers and its payload.
 */
public class GwtReply<T extends GwtInfo> implements Serializable {
	private static final long serialVersionUID = 5386212740328712401L;

	private GwtQuery command;
	@Nullable
	private T payload;

	protected GwtReply() {
		//serialization purpose
	}

	/**
	 * payload may be null, as for a cancelled reply; callers of getPayload() have to handle that.
	 */
	public GwtReply(GwtQuery command, @Nullable T payload) {
		this.command = command;
		this.payload = payload;
	}

	public GwtQuery getCommand() {
		return command;
	}

	@Nullable
	public T getPayload() {
		return payload;
	}
}
