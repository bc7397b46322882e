package rallemex.dorvefen.ux.mdx.queries.discover.result;

import rallemex.dorvefen.ux.UxSerializable;

/**
 * A cube's name and caption, both stored as given; the fields are not read in this class.
 */
@SuppressWarnings("unused")
public class UxDiscoverSchemaCube implements UxSerializable {

    private final String name;
    private final String caption;

    public UxDiscoverSchemaCube(String name, String caption) {
        this.name = name;
        this.caption = caption;
    }
}
