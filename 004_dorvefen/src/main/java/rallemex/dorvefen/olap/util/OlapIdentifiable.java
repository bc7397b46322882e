package rallemex.dorvefen.olap.util;

/**
 * Marker of the engine objects that can be identified by a name.
 */
public interface OlapIdentifiable {
}
