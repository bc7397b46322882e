package rallemex.common.utils;

/**
 * Editor type of the properties holding a list of name=value lines (see
 * CdProperty#getTypeForDefaultEditor): the UI edits them as properties.
 */
public final class CdProperties {

    private CdProperties() {
    }
}
