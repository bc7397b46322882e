package rallemex.dorvefen.ux.common.action;

import rallemex.dorvefen.ux.UxActionResult;

import org.jetbrains.annotations.Nullable;

/**
 * Result of an action telling whether it was performed, with an optional message or value.
 */
@SuppressWarnings("unused")
public class UxActionPerformed extends UxActionResult {

    private final boolean performed;
    @Nullable
    private final Object info;

    /**
     * Same as passing null info. Otherwise info may hold a message or any other value.
     */
    public UxActionPerformed(boolean performed) {
        this(performed, null);
    }

    public UxActionPerformed(boolean performed, @Nullable Object info) {
        this.performed = performed;
        this.info = info;
    }
}
