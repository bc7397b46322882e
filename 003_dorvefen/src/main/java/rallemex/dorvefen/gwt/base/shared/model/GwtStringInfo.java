package rallemex.dorvefen.gwt.base.shared.model;

/**
 * Payload of a reply returning a single string.
 */
public class GwtStringInfo implements GwtInfo {
	private static final long serialVersionUID = -2290347717618425519L;

	private String value;

	protected GwtStringInfo() {
		//serialization purpose
	}

	/**
	 * The value is stored as given; null is not rejected.
	 */
	public GwtStringInfo(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
