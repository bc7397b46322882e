package rallemex.dorvefen.gwt.shared.common.model;

import rallemex.dorvefen.gwt.base.shared.comm.GwtExceptionReply;
import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;

/**
 *
 * A custom {@link GwtExceptionReply} for unexpected exception.
 * <p>
 * As a GWT serialized {@link Reply},
 * make sure to have all fields {@link Serializable},
 * implement {@link IsSerializable} if required,
 * and have a default constructor with no arguments.
 *
 */
public class UnexpectedExceptionReply extends GwtExceptionReply {
	private static final long serialVersionUID = -4874344260818259769L;

	/**
	 * Carries the server stack trace as text so the client can show it.
	 */
	private String stacktrace;

    /**
     * For serialization.
     */
    protected UnexpectedExceptionReply() {
    }

	public UnexpectedExceptionReply(GwtQuery<?> command, String stacktrace) {
		super(command);
		this.stacktrace = stacktrace;
	}

	public String getStacktrace() {
		return this.stacktrace;
	}

    /**
     * The stack trace doubles as the reply info, so both getters return the same string, null
     * after the no-argument constructor.
     */
    @Override
    public String getInfo() {
        return this.stacktrace;
    }
}
