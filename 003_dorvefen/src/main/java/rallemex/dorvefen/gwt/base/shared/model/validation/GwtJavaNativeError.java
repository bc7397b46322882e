package rallemex.dorvefen.gwt.base.shared.model.validation;

import java.io.Serializable;

/**
 * A compilation error of a Java native function.
 */
public class GwtJavaNativeError implements Serializable {
	private static final long serialVersionUID = -8810946339410356811L;

	private long lineNumber;
	private long startPosition;
	private long endPosition;
	private String message;

	protected GwtJavaNativeError() {
		//serialization purpose
	}

	/**
	 * Line and positions are stored as given, with no check that start comes before end or lies
	 * within the source.
	 */
	public GwtJavaNativeError(long lineNumber, long startPosition, long endPosition, String message) {
		this.lineNumber = lineNumber;
		this.startPosition = startPosition;
		this.endPosition = endPosition;
		this.message = message;
	}

	public long getLineNumber() {
		return lineNumber;
	}

	public long getStartPosition() {
		return startPosition;
	}

	public long getEndPosition() {
		return endPosition;
	}

	public String getMessage() {
		return message;
	}
}
