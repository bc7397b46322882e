package rallemex.common.security;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * A password: its clear value and, when read from a file, the obfuscated text it came from (written
 * back as is).
 */
public class CdPassword implements Serializable {
    private static final long serialVersionUID = -4250255744101393342L;

    @Nullable
    public final String clear;

    @Nullable
    public final String obfuscated;

    public CdPassword(@Nullable final String clear, @Nullable final String obfuscated) {
        this.clear = clear;
        this.obfuscated = obfuscated;
    }

    @Override
    public String toString() {
        // Masked so the password never shows up in logs or in a debugger's string view.
        return "*****";
    }
}
