package rallemex.dorvefen.ux.admin.queries.docs;

import rallemex.dorvefen.fs.OlapPath;
import rallemex.dorvefen.ux.UxSerializable;

import java.util.Arrays;
import java.util.List;

/**
 * The path of a docs entry as sent by the client: its raw names from the root.
 */
public class UxDocsEntryPath implements UxSerializable {

    private final String[] path;

    /**
     * Copies the names into its own array, so later changes to the list do not reach this path.
     */
    public UxDocsEntryPath(List<String> path) {
        this.path = path.toArray(new String[0]);
    }

    public static UxDocsEntryPath create(OlapPath path) {
        return new UxDocsEntryPath(Arrays.asList(path.toRawPath()));
    }

    public OlapPath toOlapPath() {
        return OlapPath.createFromRawPath(path);
    }

    /**
     * For display only; toOlapPath works from the raw names.
     */
    @Override
    public String toString() {
        return String.join("/", path);
    }
}
