package rallemex.common.configuration;

import rallemex.common.xml.CdXmlParametersUtils;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract holder of static helpers for configuration values.
 */
public abstract class CdConfigurationUtils {

    /**
     * The value with its variables ${name} replaced by the system property (or else the
     * environment variable) of that name.
     */
    @Nullable
    public static String substVars(@Nullable final String value) {
        // Null handling is left to CdXmlParametersUtils.replace.
        return CdXmlParametersUtils.replace(value);
    }
}
