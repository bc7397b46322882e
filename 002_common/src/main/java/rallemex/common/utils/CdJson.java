package rallemex.common.utils;

/**
 * Editor type of the properties holding a JSON text (see CdProperty#getTypeForDefaultEditor):
 * the UI edits them as JSON.
 */
public final class CdJson {

    /**
     * Never instantiated: only the class itself is used, as an editor type marker.
     */
    private CdJson() {
    }
}
