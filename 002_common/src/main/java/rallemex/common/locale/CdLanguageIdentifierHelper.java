package rallemex.common.locale;

import java.util.EnumMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Maps the language identifiers to the locales available in this JVM (setup once at startup).
 */
public abstract class CdLanguageIdentifierHelper {

    /**
     * Volatile so the map published by setup is fully seen once non-null.
     */
    private static volatile Map<CdLanguageIdentifier, Locale> LOCALES;

    public static synchronized void setup() {
        // Built once; later calls return at once.
        if (LOCALES != null) {
            return;
        }
        final Set<Locale> available = new HashSet<>();
        for (final Locale locale : Locale.getAvailableLocales()) {
            available.add(locale);
        }
        final Map<CdLanguageIdentifier, Locale> locales = new EnumMap<>(CdLanguageIdentifier.class);
        for (final CdLanguageIdentifier identifier : CdLanguageIdentifier.values()) {
            final String tag = identifier.getLanguageTag();
            if (tag != null) {
                final Locale locale = Locale.forLanguageTag(tag);
                // Tags the JVM does not list are left out, so lookup gives null instead of a
                // fallback locale.
                if (available.contains(locale)) {
                    locales.put(identifier, locale);
                }
            }
        }
        LOCALES = locales;
    }

    /**
     * The Java locale of the identifier, null when it has none or when it is not available.
     */
    @Nullable
    public static Locale getJavaLocale(final CdLanguageIdentifier identifier) {
        // Callers need not have called setup.
        setup();
        return LOCALES.get(identifier);
    }
}
