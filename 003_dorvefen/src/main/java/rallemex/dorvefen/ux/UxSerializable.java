package rallemex.dorvefen.ux;

/**
 * Marks the objects sent to the UX client: they are written as JSON from their fields.
 */
public interface UxSerializable
{
}
