package rallemex.common.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The values of the XML files may hold parameters ${name}: replaced by the Java system property of
 * that name or else by the environment variable of that name; an unknown parameter is kept as is.
 */
public abstract class CdXmlParametersUtils {

    /**
     * [^}]+ needs a non-empty name, so "${}" is never matched and stays as is.
     */
    private static final Pattern PARAMETER = Pattern.compile("\\$\\{([^}]+)}");

    @Nullable
    public static String replace(@Nullable final String value) {
        // Skips the regex in the common case of a value without parameters.
        if (value == null || !value.contains("${")) {
            return value;
        }
        final Matcher matcher = PARAMETER.matcher(value);
        final StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            final String name = matcher.group(1).trim();
            String replacement = System.getProperty(name);
            if (replacement == null) {
                replacement = System.getenv(name);
            }
            // quoteReplacement keeps '$' and backslashes in the values literal. Replacements are
            // not scanned again, so one parameter never expands into another.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
