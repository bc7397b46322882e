package rallemex.dorvefen.ux;

/**
 * The payload of a REST API reply, written as JSON from its fields.
 */
public interface UxRestReplyPayload extends UxSerializable
{
}
