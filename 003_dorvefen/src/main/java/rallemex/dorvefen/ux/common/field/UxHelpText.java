package rallemex.dorvefen.ux.common.field;

import rallemex.dorvefen.ux.UxSerializable;

import org.jetbrains.annotations.Nullable;

/**
 * A help text; texts starting with '<' are sent as HTML.
 */
@SuppressWarnings("unused")
public class UxHelpText implements UxSerializable {

    private final String text;
    private final boolean html;

    private UxHelpText(String text, boolean html) {
        this.text = text;
        this.html = html;
    }

    /**
     * Returns null for null or empty text. HTML is detected after trimming, so " <p>x</p>" counts
     * as HTML.
     */
    @Nullable
    public static UxHelpText create(@Nullable String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        String trimmed = text.trim();
        return new UxHelpText(trimmed, trimmed.startsWith("<"));
    }

    public String getText() {
        return text;
    }
}
