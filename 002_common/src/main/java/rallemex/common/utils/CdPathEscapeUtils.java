/*
 * Percent-escapes characters that are not allowed in file names, uuid names, simple paths and JDBC
 * paths. Each character set includes '%' itself, so the escaping can be undone, and a single
 * routine unescapes every form. The names "." and ".." are escaped in full, so they never stay as
 * bare dot names.
 */
package rallemex.common.utils;

public abstract class CdPathEscapeUtils {

    public static final char PERCENT = '%';

    /**
     * '%' comes first in every set so a literal percent is always escaped and never mistaken for
     * an escape.
     */
    public static final String FILE_ILLEGAL_CHARS = PERCENT + "<>:\"/\\|?*";
    public static final String UUID_ILLEGAL_CHARS = PERCENT + "/|";
    public static final String SIMPLE_PATH_ILLEGAL_CHARS = PERCENT + "/";
    public static final String JDBC_PATH_ILLEGAL_CHARS = PERCENT + "/";

    private CdPathEscapeUtils() {
    }

    public static String escapeUuidName(String value) {
        return escapeIllegalChars(value, UUID_ILLEGAL_CHARS);
    }

    public static String unescapeUuidName(String value) {
        return unescapeIllegalChars(value);
    }

    public static String escapeSimplePathName(String value) {
        return escapeIllegalChars(value, SIMPLE_PATH_ILLEGAL_CHARS);
    }

    public static String unescapeSimplePathName(String value) {
        return unescapeIllegalChars(value);
    }

    public static String escapeFileName(String value) {
        return escapeIllegalChars(value, FILE_ILLEGAL_CHARS);
    }

    public static String unescapeFileName(String value) {
        return unescapeIllegalChars(value);
    }

    public static String escapeJdbcPathName(String value) {
        return escapeIllegalChars(value, JDBC_PATH_ILLEGAL_CHARS);
    }

    public static String unescapeJdbcPathName(String value) {
        return unescapeIllegalChars(value);
    }

    private static String escapeIllegalChars(String value, String illegal) {
        StringBuilder sb = new StringBuilder();
        // "." becomes "%2E" and ".." becomes "%2E%2E"; other names that contain dots keep them.
        if (value.equals(".")) {
            escapeIllegalChar(sb, '.');
        } else if (value.equals("..")) {
            escapeIllegalChar(sb, '.');
            escapeIllegalChar(sb, '.');
        } else {
            int len = value.length();
            for (int cc = 0; cc < len; ++cc) {
                char ch = value.charAt(cc);
                if ((illegal.indexOf(ch) == -1)) {
                    sb.append(ch);
                } else {
                    escapeIllegalChar(sb, ch);
                }
            }
        }

        return sb.toString();
    }

    private static void escapeIllegalChar(StringBuilder buffer, char ch) {
        buffer.append('%');
        // Two uppercase hex digits from ch / 16 and ch % 16; ':' (58) gives 3 and 10, so "%3A".
        // This works because every character in the sets is ASCII.
        buffer.append(Character.toUpperCase(Character.forDigit(ch / 16, 16)));
        buffer.append(Character.toUpperCase(Character.forDigit(ch % 16, 16)));
    }

    private static String unescapeIllegalChars(String value) {
        StringBuilder sb = new StringBuilder();
        // The loop needs two characters after '%', so "a%3Ab" decodes to "a:b", while a '%' within
        // the last two characters stays literal. On invalid hex such as "%zz", the '%' is kept and
        // scanning resumes just after it; lowercase hex is accepted.
        for (
                int cc = value.indexOf('%');
                cc > -1 && cc + 2 < value.length();
                cc = value.indexOf('%')
        ) {
            sb.append(value.toCharArray(), 0, cc);

            int high = Character.digit(value.charAt(cc + 1), 16);
            int low = Character.digit(value.charAt(cc + 2), 16);

            if (high > -1 && low > -1) {
                sb.append((char) (high * 16 + low));
                value = value.substring(cc + 3);
            } else {
                sb.append('%');
                value = value.substring(cc + 1);
            }
        }

        sb.append(value);

        return sb.toString();
    }
}
