package rallemex.common.mdx.scanner;

import org.jetbrains.annotations.Nullable;

/**
 * The pre-processor directives (a '#' followed by the name, e.g. #IF).
 */
public enum CdMdxPreProcessorTokenKind {
    IF,
    ELSE,
    ENDIF,
    FOREACH,
    ENDFOREACH;

    /**
     * Case insensitive, so #endif and #EndIf both give ENDIF; null when no directive has that
     * name, which the scanner turns into an error.
     */
    @Nullable
    public static CdMdxPreProcessorTokenKind fromName(final String name) {
        for (CdMdxPreProcessorTokenKind kind : values()) {
            if (kind.name().equalsIgnoreCase(name)) {
                return kind;
            }
        }
        return null;
    }
}
