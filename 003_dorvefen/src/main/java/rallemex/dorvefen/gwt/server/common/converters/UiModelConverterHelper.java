package rallemex.dorvefen.gwt.server.common.converters;

import rallemex.common.utils.CdLocaleUtils;

import java.util.Locale;

/**
 * Conversions between the models of the user interfaces and the ones of the engine.
 */
public final class UiModelConverterHelper {

    private UiModelConverterHelper() {
    }

    /**
     * The Java locale of a locale name (e.g. "en", "fr_BE", "en-US").
     */
    public static Locale createJavaLocale(String localeName) {
        // Dashes become underscores so BCP 47 style names are accepted too; e.g. "en-US" is looked
        // up as "en_US".
        final Locale locale = CdLocaleUtils.fromName(localeName.replace('-', '_'));
        if (locale == null) {
            throw new IllegalArgumentException("unknown locale [" + localeName + "]");
        }
        return locale;
    }
}
