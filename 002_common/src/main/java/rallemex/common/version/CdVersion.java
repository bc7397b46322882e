package rallemex.common.version;

import java.io.Serializable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A version major.minor.patch (e.g. "8.0.0", "8.2", "8.4.1-SNAPSHOT"): compared on its numbers,
 * the text after them (qualifier) being ignored. A text that does not start with a number gives
 * the NA (not available) version, lower than any other.
 */
public final class CdVersion implements Comparable<CdVersion>, Serializable {
    private static final long serialVersionUID = 5178452716652440953L;

    /**
     * E.g. "v8.2" is 8.2.0, and "8.x" is 8.0.0 with qualifier ".x". DOTALL lets the qualifier span
     * several lines.
     */
    private static final Pattern PATTERN = Pattern.compile("^\\s*[vV]?(\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?(.*)$", Pattern.DOTALL);

    /**
     * The -1 numbers keep NA below MIN and below every parsed version.
     */
    public static final CdVersion NA = new CdVersion(-1, -1, -1, "n/a");
    public static final CdVersion MIN = new CdVersion(0, 0, 0, "0.0.0");
    public static final CdVersion MAX = new CdVersion(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, "max");

    public static final CdVersion V_6_0_4 = new CdVersion(6, 0, 4, "6.0.4");
    public static final CdVersion V_8_0_0 = new CdVersion(8, 0, 0, "8.0.0");

    private final int major;
    private final int minor;
    private final int patch;
    private final String raw;

    private CdVersion(final int major, final int minor, final int patch, final String raw) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
        this.raw = raw;
    }

    public static CdVersion create(@Nullable final String version) {
        if (version == null) {
            return NA;
        }
        final Matcher matcher = PATTERN.matcher(version);
        if (!matcher.matches()) {
            return NA;
        }
        try {
            final int major = Integer.parseInt(matcher.group(1));
            final int minor = matcher.group(2) != null ? Integer.parseInt(matcher.group(2)) : 0;
            final int patch = matcher.group(3) != null ? Integer.parseInt(matcher.group(3)) : 0;
            // The raw text is kept trimmed for asString and toString; it plays no part in
            // comparisons.
            return new CdVersion(major, minor, patch, version.trim());
        } catch (NumberFormatException ex) {
            // A number beyond the int range, e.g. "99999999999", gives NA.
            return NA;
        }
    }

    /**
     * The version of the jar holding the class (Implementation-Version of its manifest), NA when
     * unknown (e.g. running from the classes of an IDE).
     */
    public static CdVersion get(final Class<?> clazz) {
        final Package pkg = clazz.getPackage();
        return create(pkg != null ? pkg.getImplementationVersion() : null);
    }

    public int major() {
        return major;
    }

    public int minor() {
        return minor;
    }

    public int patch() {
        return patch;
    }

    public boolean isNA() {
        // Tests the numbers, so a deserialized copy of NA also passes. Compare versions with
        // equals or isNA, not ==.
        return major < 0;
    }

    public String asString() {
        return raw;
    }

    @Override
    public int compareTo(@NotNull final CdVersion o) {
        int cmp = Integer.compare(major, o.major);
        if (cmp == 0) {
            cmp = Integer.compare(minor, o.minor);
        }
        if (cmp == 0) {
            cmp = Integer.compare(patch, o.patch);
        }
        return cmp;
    }

    public boolean isGreater(final CdVersion other) {
        return compareTo(other) > 0;
    }

    public boolean isGreaterThan(final CdVersion other) {
        return isGreater(other);
    }

    public boolean isGreaterOrEqual(final CdVersion other) {
        return compareTo(other) >= 0;
    }

    public boolean isLower(final CdVersion other) {
        return compareTo(other) < 0;
    }

    @Override
    public boolean equals(final Object o) {
        // Compares the numbers only, so "8.4.1-SNAPSHOT" equals "8.4.1".
        return this == o || (o instanceof CdVersion && compareTo((CdVersion) o) == 0);
    }

    @Override
    public int hashCode() {
        // Leaves the qualifier out, consistent with equals. E.g. 8.2.1 gives (8*31+2)*31+1 = 7751.
        return (major * 31 + minor) * 31 + patch;
    }

    @Override
    public String toString() {
        return raw;
    }
}
