package rallemex.dorvefen.ux;

/**
 * Where the client shows an action result or its validation errors.
 */
public enum UxResultDockName implements UxSerializable
{
	TOP,
	BOTTOM,
	LEFT,
	RIGHT,
}
