/*
 * Result pairing a path with a list of UxMdxFile entries; the list reference is stored as passed,
 * without copying.
 */
package rallemex.dorvefen.ux.mdx.queries.files.result;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

public class UxMdxFiles extends UxActionResult {

    private final String path;
    private final List<UxMdxFile> files;

    public UxMdxFiles(String path, List<UxMdxFile> files) {
        this.path = path;
        this.files = files;
    }
}
