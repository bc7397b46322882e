package rallemex.common.utils;

/**
 * Editor type of the properties holding an SQL text (see CdProperty#getTypeForDefaultEditor):
 * the UI edits them as SQL.
 */
public final class CdSql {

    private CdSql() {
    }
}
