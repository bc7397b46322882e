package rallemex.dorvefen.common;

/**
 * Marker: instances are compared by identity (equals and hashCode of Object are kept), so they can
 * be used as keys of identity-based maps and sets.
 */
public interface OlapIdentity {
}
