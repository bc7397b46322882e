/*
 * Error reply that keeps its cause either as an exception object or as plain text. Each
 * constructor sets one of the two and clears the other, and getInfo prefers the exception's
 * localized message over the text.
 */
package rallemex.dorvefen.gwt.base.shared.comm;

import rallemex.dorvefen.gwt.base.shared.comm.request.GwtQuery;

import org.jetbrains.annotations.Nullable;

public class GwtExpectedExceptionReply extends GwtExceptionReply {
	private static final long serialVersionUID = -4874344260818259769L;

	@Nullable
	private String causeAsString;
	@Nullable
	private GwtExpectedServerException causeAsException;

	@SuppressWarnings("unused")
	protected GwtExpectedExceptionReply() {
		//serialization purpose
	}

	public GwtExpectedExceptionReply(GwtQuery command, GwtExpectedServerException cause) {
		super(command);
		this.causeAsException = cause;
		this.causeAsString = null;
	}

	public GwtExpectedExceptionReply(GwtQuery command, String cause) {
		super(command);
		this.causeAsException = null;
		this.causeAsString = cause;
	}

	@Nullable
	public GwtExpectedServerException getCauseAsException() {
		return causeAsException;
	}

	@Override
	public String getInfo() {
		if (causeAsException != null)
			return causeAsException.getLocalizedMessage();
		if (causeAsString != null)
			return causeAsString;
		// Reached when both causes are null, for example after the no-argument constructor or when
		// a null cause was passed in.
		return "n/a";
	}
}
