package rallemex.dorvefen.builder.type;

/**
 * Whether the schema is backed up (offline) after being loaded.
 */
public enum BackupType {
    /**
     * ACTIVE backs the loaded schema up offline; NONE skips the backup.
     */
    ACTIVE,
    NONE
}
