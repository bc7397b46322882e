package rallemex.common.utils;

/**
 * Editor types of enum properties (see CdProperty#getTypeForDefaultEditor).
 */
public abstract class CdUiEnums {

    /**
     * An enum whose values trigger an action when chosen in the UI.
     */
    public interface CdEnumActionable {
    }
}
