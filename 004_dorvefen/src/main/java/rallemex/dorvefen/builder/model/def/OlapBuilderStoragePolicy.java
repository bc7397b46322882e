package rallemex.dorvefen.builder.model.def;

/**
 * Where the indexes and facts of a schema are kept: in memory, or in (memory mapped) files.
 */
public enum OlapBuilderStoragePolicy {
    /**
     * The first flag keeps the indexes in files, the second the facts; MEMORY keeps both in
     * memory.
     */
    MEMORY(false, false),
    INDEX_IN_FILES(true, false),
    FACTS_IN_FILES(false, true),
    ALL_IN_FILES(true, true);

    private final boolean indexInFiles;
    private final boolean factsInFiles;

    OlapBuilderStoragePolicy(boolean indexInFiles, boolean factsInFiles) {
        this.indexInFiles = indexInFiles;
        this.factsInFiles = factsInFiles;
    }

    public boolean isIndexInFiles() {
        return indexInFiles;
    }

    public boolean isFactsInFiles() {
        return factsInFiles;
    }
}
