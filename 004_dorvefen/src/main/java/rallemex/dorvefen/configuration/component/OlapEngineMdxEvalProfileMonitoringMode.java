package rallemex.dorvefen.configuration.component;

/**
 * Monitoring of the MDX executors: none, or the test monitoring (used by the tests).
 */
public enum OlapEngineMdxEvalProfileMonitoringMode {
    NONE,
    /**
     * TEST is meant only for tests.
     */
    TEST
}
