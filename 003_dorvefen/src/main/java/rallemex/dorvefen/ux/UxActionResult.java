package rallemex.dorvefen.ux;

/**
 * Base of the values an action sends back to the client along its status.
 */
public abstract class UxActionResult implements UxSerializable
{
}
