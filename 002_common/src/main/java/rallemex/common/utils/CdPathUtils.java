package rallemex.common.utils;

import java.util.ArrayDeque;
import java.util.Deque;

import org.jetbrains.annotations.Nullable;

public abstract class CdPathUtils {

    /**
     * A relative path using '/': backslashes become '/', empty and '.' segments are dropped and
     * '..' removes the previous segment; null when it would go above the root (e.g. "../x").
     */
    @Nullable
    public static String normalize(final String path) {
        final Deque<String> segments = new ArrayDeque<>();
        // E.g. "a\.\b/../c" gives "a/c", "/a//b" gives "a/b" with its leading slash dropped, and
        // "a/.." gives "".
        for (final String segment : path.replace('\\', '/').split("/")) {
            if (segment.isEmpty() || segment.equals(".")) {
                continue;
            }
            if (segment.equals("..")) {
                if (segments.isEmpty()) {
                    return null;
                }
                segments.removeLast();
            } else {
                segments.addLast(segment);
            }
        }
        return String.join("/", segments);
    }
}
