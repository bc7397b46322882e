package rallemex.dorvefen.ux.common.reply;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.action.UxAction;

import org.jetbrains.annotations.Nullable;

/**
 * Fields are read only by serialization.
 */
@SuppressWarnings("unused")
public class UxHomeEntry implements UxSerializable {

    private final String title;
    /**
     * Null for an entry that triggers nothing.
     */
    @Nullable
    private final UxAction action;

    public UxHomeEntry(String title, @Nullable UxAction action) {
        this.title = title;
        this.action = action;
    }
}
