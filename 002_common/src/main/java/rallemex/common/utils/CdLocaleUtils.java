/*
 * Locale helpers: a test of whether a locale goes beyond what a fallback locale covers, and an
 * ordered list of lookup names, most specific first, cached per locale in a concurrent map. Also
 * parses a locale by matching its toString form against the JVM's available locales.
 */
package rallemex.common.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public abstract class CdLocaleUtils {

    private static final Map<Locale, List<String>> cache = new ConcurrentHashMap<>();


    /**
     * Returns false when the fallback covers the locale, that is when languages match and the
     * fallback has no country, or countries also match and the fallback has no variant, or
     * variants also match. Fallback "en" with "en_US" gives false; fallback "en_GB" with "en_US"
     * gives true.
     */
    public static boolean isNotFallback(Locale fallbackLocale, Locale locale) {
        String fallbackLanguage = fallbackLocale.getLanguage();
        String language = locale.getLanguage();
        if (!Objects.equals(fallbackLanguage, language))
            return true;

        String fallbackCountry = fallbackLocale.getCountry();
        if (!CdStringUtils.isNotEmpty(fallbackCountry))
            return false;

        String country = locale.getCountry();
        if (!Objects.equals(fallbackCountry, country))
            return true;

        String fallbackVariant = fallbackLocale.getVariant();
        if (!CdStringUtils.isNotEmpty(fallbackVariant))
            return false;

        String variant = locale.getVariant();
        return !Objects.equals(fallbackVariant, variant);
    }

    public static List<String> resolveNameForLocalizationLookup(Locale locale) {
        List<String> cachedNames = cache.get(locale);
        if (cachedNames != null)
            return cachedNames;

        return createAndCacheNameForLookup(locale);
    }

    private static List<String> createAndCacheNameForLookup(Locale locale) {
        List<String> names = new ArrayList<>();
        String language = locale.getLanguage();
        // An empty language gives an empty list, and that result is not cached.
        if (CdStringUtils.isEmpty(language))
            return names;

        String full = locale.toString();
        // For "en_US" the list becomes ["en_US", "en"]; with a variant, as in "de_CH_X", the built
        // name equals toString and is skipped as a duplicate, giving ["de_CH_X", "de"].
        add(names, full);

        String variant = locale.getVariant();
        String country = locale.getCountry();
        if (!CdStringUtils.isEmpty(variant)) {
            if (!CdStringUtils.isEmpty(country))
                add(names, language + "_" + country + "_" + variant);
            else
                add(names, language + "__" + variant);
        } else if (!CdStringUtils.isEmpty(country))
            add(names, language + "_" + country);

        add(names, language);

        // The same list instance is handed to every later caller for this locale, so callers must
        // not modify it.
        cache.put(locale, names);
        return names;
    }

    private static void add(List<String> names, String name) {
        if (!names.contains(name))
            names.add(name);
    }

    @Nullable
    public static Locale fromName(String str) {
        if (CdStringUtils.isEmpty(str))
            return null;

        // Linear scan on every call that accepts only exact toString matches, so "en_US" is found
        // but "en-US" gives null.
        for (Locale locale : Locale.getAvailableLocales()) {
            String localeInternalName = locale.toString();
            if(localeInternalName.equals(str)) {
                return locale;
            }
        }

        return null;
    }

    public static Locale fromName(@Nullable String str, Locale defaultLocale) {
        Locale locale = null;
        if (CdStringUtils.isNotEmpty(str)) {
            locale = fromName(str);
        }
        // The default is returned both for an empty string and for a name that matches no
        // available locale.
        return locale != null ? locale : defaultLocale;
    }

}
