/*
 * Result carrying one MDX file's path, caption, schema string and MDX text, all fixed at
 * construction.
 */
package rallemex.dorvefen.ux.mdx.queries.files.result;

import rallemex.dorvefen.ux.UxActionResult;

public class UxMdxFileContent extends UxActionResult {

    private final String path;
    private final String caption;
    private final String schema;
    private final String mdx;

    public UxMdxFileContent(String path, String caption, String schema, String mdx) {
        this.path = path;
        this.caption = caption;
        this.schema = schema;
        this.mdx = mdx;
    }
}
