package rallemex.common.fs;

/**
 * Why a temporary file is created (its name starts with the prefix of the reason).
 */
public enum CdVFileSystemTmpReason {
    /**
     * Its prefix goes between TMP_PREFIX and the random part of the name.
     */
    SERVER_UI_INDEX_HTML("ui-index-html");

    private final String prefix;

    CdVFileSystemTmpReason(final String prefix) {
        this.prefix = prefix;
    }

    public String getPrefix() {
        return prefix;
    }
}
