package rallemex.dorvefen.gwt.base.shared.model.strings;

import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;

/**
 * A string and its caption.
 */
public class GwtString implements GwtInfo {
	private static final long serialVersionUID = 5590843521176063071L;

	private String value;
	private String caption;

	protected GwtString() {
		//serialization purpose
	}

	/**
	 * Holds a value and its display caption separately; neither is checked for null.
	 */
	public GwtString(String value, String caption) {
		this.value = value;
		this.caption = caption;
	}

	public String getValue() {
		return value;
	}

	public String getCaption() {
		return caption;
	}
}
