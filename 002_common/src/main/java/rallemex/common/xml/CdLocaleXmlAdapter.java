package rallemex.common.xml;

import java.util.Locale;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.jetbrains.annotations.Nullable;

/**
 * Locales as language tags (e.g. en-US).
 */
public class CdLocaleXmlAdapter extends XmlAdapter<String, Locale> {

    @Override
    @Nullable
    public Locale unmarshal(@Nullable final String value) {
        // A blank text gives null. forLanguageTag does not throw on a malformed tag: it drops the
        // parts it cannot read.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // accepts en_US too
        return Locale.forLanguageTag(value.trim().replace('_', '-'));
    }

    @Override
    @Nullable
    public String marshal(@Nullable final Locale locale) {
        // Writes "en-US" even when "en_US" was read.
        return locale != null ? locale.toLanguageTag() : null;
    }
}
