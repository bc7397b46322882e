package rallemex.dorvefen.ux;

/**
 * What the client does once an action succeeded.
 */
public enum UxActionContinuationKind implements UxSerializable
{
	/**
	 * The action result is shown in place.
	 */
	RESULT,
	/**
	 * The URL of the action is opened within the console.
	 */
	OPEN_INTERNAL,
	/**
	 * The URL of the action is opened in a new browser window.
	 */
	OPEN_EXTERNAL,
}
