package rallemex.dorvefen.gwt.base.shared.model.mdx;

import java.io.Serializable;

/**
 * A range of an MDX text (e.g. the location of an error).
 */
public class GwtMdxQueryRange implements Serializable {
	private static final long serialVersionUID = -3557307716216407419L;

	private String mdxHash;
	private int from;
	private int to;
	private int lineNumber;

	protected GwtMdxQueryRange() {
		//serialization purpose
	}

	/**
	 * from and to are positions within the MDX text identified by mdxHash; lineNumber is kept
	 * apart and not derived from them.
	 */
	public GwtMdxQueryRange(String mdxHash, int from, int to, int lineNumber) {
		this.mdxHash = mdxHash;
		this.from = from;
		this.to = to;
		this.lineNumber = lineNumber;
	}

	public String getMdxHash() {
		return mdxHash;
	}

	public int getFrom() {
		return from;
	}

	public int getTo() {
		return to;
	}

	public int getLineNumber() {
		return lineNumber;
	}
}
