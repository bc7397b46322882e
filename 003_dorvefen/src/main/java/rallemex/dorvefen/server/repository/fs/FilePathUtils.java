/*
 * Converts between repository paths and slash-separated file paths. Each entry name is escaped
 * with CdPathEscapeUtils on the way to a file path and unescaped on the way back.
 */
package rallemex.dorvefen.server.repository.fs;

import rallemex.common.utils.CdPathEscapeUtils;
import rallemex.common.utils.CdStringUtils;
import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.fs.OlapPathEntry;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract with a private constructor, so it can be neither instantiated nor extended; use the
 * static methods.
 */
public abstract class FilePathUtils {

    private FilePathUtils() {
        // nothing to do
    }

    public static OlapPathEntry createFromFileName(String name) {
        String name_ = CdPathEscapeUtils.unescapeFileName(name);
        return OlapPathEntry.create(name_);
    }

    public static String toFileName(OlapPathEntry path) {
        String name = path.getName();
        return CdPathEscapeUtils.escapeFileName(name);
    }

    public static OlapPath createFromFilePath(String path) {
        if (CdStringUtils.isEmpty(path)) return OlapPath.ROOT;
        // Backslashes become slashes, so "a\\b" parses the same as "a/b".
        if (path.contains("\\")) path = path.replace("\\", "/");
        if (path.equals("/")) return OlapPath.ROOT;

        // Empty segments are dropped, so "/a//b/" yields the two entries a and b, each unescaped.
        String[] parts = path.split("/");
        List<OlapPathEntry> entries = new ArrayList<>();
        for (int ii = 0; ii < parts.length; ii++) {
            String part = parts[ii];
            if (!CdStringUtils.isEmpty(part)) {
                OlapPathEntry partF = createFromFileName(part);
                entries.add(partF);
            }
        }

        return OlapPath.create(entries);
    }

    /**
     * The result carries no leading slash, and the empty path gives "". For example, entries a and
     * b give "a/b".
     */
    public static String toFilePath(OlapPath path) {
        List<OlapPathEntry> entries = path.getEntries();
        if (entries.isEmpty()) return "";

        StringBuilder sb = new StringBuilder();
        for (int ii = 0; ii < entries.size(); ii++) {
            OlapPathEntry entry = entries.get(ii);

            String entryF = toFileName(entry);
            // An entry whose escaped name is empty is skipped. The separator depends only on the
            // index, so an empty first entry followed by b gives "/b".
            if (!CdStringUtils.isEmpty(entryF)) {
                if (ii > 0) sb.append("/");
                sb.append(entryF);
            }
        }

        return sb.toString();
    }

}
