package rallemex.dorvefen.configuration.component;

/**
 * Whether the MDX requests of a profile run on executors of their own (FORK) or on the ones of
 * the default profile (SHARED).
 */
public enum OlapEngineMdxEvalProfileForkMode {
    /**
     * Requests of a SHARED profile share the default profile's executors with it.
     */
    SHARED,
    FORK
}
