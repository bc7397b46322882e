package rallemex.dorvefen.gwt.base.shared.model;

/**
 * Payload of a reply that has nothing to return.
 */
public class GwtEmptyInfo implements GwtInfo {
	private static final long serialVersionUID = 3279364512347720791L;

	/**
	 * There is no state, so every instance is equivalent.
	 */
	public GwtEmptyInfo() {
	}
}
