package rallemex.dorvefen.runtime;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * The version of the Web Dashboards app, read from its index.html: a line holding
 * "dorveFen Web Dashboards : VERSION" optionally followed by "(TIMESTAMP)".
 */
public class OlapRuntimeDashboardsVersion {

    /**
     * Version: letters, digits, '.', '+' and '-'. The optional timestamp is everything up to the
     * first ')'.
     */
    private static final Pattern VERSION = Pattern.compile("dorveFen Web Dashboards\\s*:\\s*([0-9A-Za-z.+\\-]+)\\s*(?:\\(([^)]*)\\))?");

    public final String version;

    @Nullable
    public final String timestamp;

    public OlapRuntimeDashboardsVersion(String version, @Nullable String timestamp) {
        this.version = version;
        this.timestamp = timestamp;
    }

    /**
     * Null when no line gives the version.
     */
    @Nullable
    public static OlapRuntimeDashboardsVersion parse(List<String> lines) {
        // The first matching line wins. find() lets the text sit anywhere in the line: "<!--
        // dorveFen Web Dashboards : 8.2.1 ( build 42 ) -->" gives "8.2.1" and "build 42".
        for (String line : lines) {
            final Matcher matcher = VERSION.matcher(line);
            if (matcher.find()) {
                final String timestamp = matcher.group(2);
                // The timestamp is trimmed, because the pattern allows spaces inside the
                // parentheses.
                return new OlapRuntimeDashboardsVersion(matcher.group(1), timestamp != null ? timestamp.trim() : null);
            }
        }
        return null;
    }

    /**
     * e.g. "8.2.1 (2023-05-04)".
     */
    public String getVersionWithTimestamp() {
        return timestamp != null ? version + " (" + timestamp + ")" : version;
    }

    /**
     * As getVersionWithTimestamp, "n/a" standing for a missing timestamp.
     */
    public String getVersionWithTimestampEx() {
        // e.g. "8.2.1 (n/a)", where getVersionWithTimestamp gives "8.2.1".
        return version + " (" + (timestamp != null ? timestamp : "n/a") + ")";
    }

    @Override
    public String toString() {
        return getVersionWithTimestamp();
    }
}
