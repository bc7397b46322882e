package rallemex.dorvefen.ux;

/**
 * How the client renders a value (e.g. a debugger node info).
 */
public enum UxFieldKind implements UxSerializable
{
	TEXT,
	MDX,
	JSON,
	NUMBER,
}
