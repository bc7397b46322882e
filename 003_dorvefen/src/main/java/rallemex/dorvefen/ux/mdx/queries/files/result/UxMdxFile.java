/*
 * Immutable result describing one entry of the MDX file listing: its path, a caption, whether it
 * is a directory, and a flag for lazily loaded children.
 */
package rallemex.dorvefen.ux.mdx.queries.files.result;

import rallemex.dorvefen.ux.UxActionResult;

public class UxMdxFile extends UxActionResult {

    private final String path;
    private final boolean directory;
    private final String caption;
    private final boolean hasLazyChildren;

    /**
     * The three-argument form sets the lazy-children flag to false, so callers that leave it out
     * get an entry with no lazy children.
     */
    public UxMdxFile(String path, boolean directory, String caption) {
        this(path, directory, caption, false);
    }

    public UxMdxFile(String path, boolean directory, String caption, boolean hasLazyChildren) {
        this.path = path;
        this.directory = directory;
        this.caption = caption;
        this.hasLazyChildren = hasLazyChildren;
    }

    public String getPath() {
        return path;
    }

    public boolean isDirectory() {
        return directory;
    }

    public String getCaption() {
        return caption;
    }

    public boolean isHasLazyChildren() {
        return hasLazyChildren;
    }
}
