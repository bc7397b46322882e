package rallemex.common.fs.revision;

/**
 * The kinds of files whose revisions are kept.
 */
public enum CdVFileRevManagerKind {
    /**
     * Printed in the debug line logged after each revision save.
     */
    MDX,
    SCHEMA_CUBES
}
