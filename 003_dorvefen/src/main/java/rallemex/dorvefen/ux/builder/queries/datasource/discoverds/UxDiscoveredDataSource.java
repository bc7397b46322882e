package rallemex.dorvefen.ux.builder.queries.datasource.discoverds;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

/**
 * The catalogs and schemas offered by a data source.
 */
@SuppressWarnings("unused")
public class UxDiscoveredDataSource extends UxActionResult {

    private final List<String> catalogs;
    private final List<String> schemas;

    /**
     * Both lists are kept as passed in; no copy is made here.
     */
    public UxDiscoveredDataSource(List<String> catalogs, List<String> schemas) {
        this.catalogs = catalogs;
        this.schemas = schemas;
    }
}
