/*
 * Resolves message tags to localized text from resource bundles, formats any parameters with
 * String.format, and falls back to the tag itself when a bundle or key is missing. Every public
 * translate call funnels into doTranslate, which loads the bundle through getResourceBundle and
 * returns a LocalizedValue whose onError flag drives the fallback chain. Callers may pass a set of
 * missing tags, which the class-based overload fills, and tags in that set are no longer looked up
 * in the bundle.
 */
package rallemex.common.babylon;

import rallemex.common.utils.CdStringUtils;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public abstract class CdBabylonUtils {

    /**
     * Uses an empty set of missing tags and the default class loader; on this path the set is only
     * read, so its immutability does not matter.
     */
    public static String translate(final Locale locale, final String bundleName, final String tag, final Serializable... params) {
        return translate(Collections.emptySet(), locale, bundleName, null, tag, params);
    }

    public static String translate(final Set<String> missings, final Locale locale, final String bundleName,
                                   @Nullable final ClassLoader classLoader, final String tag, final Serializable... params) {
        LocalizedValue value;
        try {
            value = doTranslate(missings, locale, bundleName, classLoader, tag, params);
        } catch (final MissingResourceException ex) {
            // A bundle missing for both the locale and English lands here, and the result becomes
            // the tag plus the parameter list.
            value = formatOnError(tag, params);
        }
        return value.value;
    }

    public static String translate(final Set<String> missings, final Locale locale,
                                   final Class localization, final List<Class> alternateLocalizations,
                                   final String tag, final Serializable... params) {
        final LocalizedValue localized = translate(missings, locale, localization, tag, params);
        if (!localized.onError) {
            return localized.value;
        }
        // A tag already in missings comes back as the tag itself; with no parameters that result
        // is not flagged as an error, so the alternates are skipped.
        if (alternateLocalizations.isEmpty()) {
            missings.add(tag);
            return localized.value;
        }
        for (final Class alternateLocalization : alternateLocalizations) {
            final CdBabylonUtils.LocalizedValue alternate = translate(missings, locale, alternateLocalization, tag, params);
            if (!alternate.onError) {
                return alternate.value;
            }
        }
        // No class resolved the tag, so the primary fallback is returned, e.g. "greeting [Bob]"
        // for tag "greeting" with parameter "Bob".
        missings.add(tag);
        return localized.value;
    }

    private static CdBabylonUtils.LocalizedValue translate(final Set<String> missings, final Locale locale,
                                                           final Class localization, final String tag, final Serializable... params) {
        // The class name is the bundle base name and its own loader does the lookup.
        final String bundle = localization.getName();
        final ClassLoader cl = localization.getClassLoader();
        try {
            return doTranslate(missings, locale, bundle, cl, tag, params);
        } catch (final MissingResourceException ex) {
            return formatOnError(tag, params);
        }
    }

    private static CdBabylonUtils.LocalizedValue doTranslate(final Set<String> missings, final Locale locale, final String bundleName,
                                                             @Nullable final ClassLoader classLoader, final String tag, final Serializable... params) {
        if (CdStringUtils.isEmpty(tag)) {
            return new CdBabylonUtils.LocalizedValue("", false);
        }
        // The bundle is loaded even for a tag known to be missing, so a missing bundle still
        // throws to the caller.
        final ResourceBundle bundle = getResourceBundle(locale, bundleName, classLoader);
        try {
            String format;
            if (missings.contains(tag)) {
                format = tag;
            } else {
                format = bundle.getString(tag);
                // A blank value counts as untranslated and reuses the tag reference, so format
                // treats it as an error when parameters are given.
                if ((format != null) && (format.trim().length() == 0)) {
                    format = tag;
                }
            }
            if ((params != null) && (params.length > 0)) {
                return format(locale, tag, format, params);
            }
            return new CdBabylonUtils.LocalizedValue(format, false);
        } catch (final MissingResourceException ignored) {
            // The key is absent from the bundle, so the result is flagged onError and any
            // parameters are appended as in translateWithNoResourceBundle.
            String format = tag;
            if ((params != null) && (params.length > 0)) {
                final CdBabylonUtils.LocalizedValue localized = format(locale, tag, format, params);
                return new CdBabylonUtils.LocalizedValue(localized.value, true);
            }
            return new CdBabylonUtils.LocalizedValue(format, true);
        }
    }

    private static CdBabylonUtils.LocalizedValue format(final Locale locale, final String tag, final String format, final Serializable[] params) {
        CdBabylonUtils.LocalizedValue formattedTagValue;
        // This is a reference comparison that is false only when the format fell back to the tag.
        // For example, "Hello %s" with {"Bob"} gives "Hello Bob", but "%d" with {"Bob"} throws and
        // yields the tag fallback.
        if (tag != format) {
            try {
                formattedTagValue = new CdBabylonUtils.LocalizedValue(String.format(locale, format, (Object[]) params), false);
            } catch (final IllegalFormatException ex) {
                formattedTagValue = formatOnError(tag, params);
            }
        } else {
            formattedTagValue = formatOnError(tag, params);
        }
        return formattedTagValue;
    }

    private static CdBabylonUtils.LocalizedValue formatOnError(final String format, final Serializable... params) {
        return new CdBabylonUtils.LocalizedValue(translateWithNoResourceBundle(format, params), true);
    }

    /**
     * For example, "greeting" with {"Bob", 3} gives "greeting [Bob, 3]"; null or empty parameters
     * return the text unchanged.
     */
    public static String translateWithNoResourceBundle(final String format, final Serializable... params) {
        if ((params == null) || (params.length == 0)) {
            return format;
        }
        return format + " " + Arrays.toString(params);
    }

    /**
     * Tries the requested locale, then English, and rethrows the first exception if both fail.
     * Without a loader, ResourceBundle uses the caller's loader.
     */
    public static ResourceBundle getResourceBundle(final Locale locale, final String bundleName, @Nullable final ClassLoader classLoader) {
        try {
            return classLoader != null ? ResourceBundle.getBundle(bundleName, locale, classLoader) : ResourceBundle.getBundle(bundleName, locale);
        } catch (MissingResourceException ex) { // Locale fallbacks fails ...
            try {
                return classLoader != null ? ResourceBundle.getBundle(bundleName, Locale.ENGLISH, classLoader) : ResourceBundle.getBundle(bundleName, Locale.ENGLISH);
            } catch (final MissingResourceException ignored) {
                throw ex; // fails with original exception.
            }
        }
    }

    /**
     * Marks whether a key, a bundle or a format failed. The value is trimmed, and null becomes an
     * empty string.
     */
    static class LocalizedValue {
        final String value;
        final boolean onError;
        LocalizedValue(final String value, final boolean onError) {
            this.value = value != null ? value.trim() : "";
            this.onError = onError;
        }
    }
}
