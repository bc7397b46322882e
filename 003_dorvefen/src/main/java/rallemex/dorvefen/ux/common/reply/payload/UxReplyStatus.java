package rallemex.dorvefen.ux.common.reply.payload;

import java.util.Locale;

public enum UxReplyStatus {
    OK,
    ERROR;

    public String lowerCaseString() {
        // Root locale, so the result never depends on the server's default locale.
        return name().toLowerCase(Locale.ROOT);
    }
}
