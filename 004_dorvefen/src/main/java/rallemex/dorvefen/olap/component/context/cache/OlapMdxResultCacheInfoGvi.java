/*
 * Records the inputs behind one cached MDX result: the MDX text plus the selection, limit, timeout
 * and format options, next to the cache key held by the superclass. The options are kept as the
 * raw strings received, with nothing parsed or checked here. The getters return them unchanged.
 */
package rallemex.dorvefen.olap.component.context.cache;

import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;

import org.jetbrains.annotations.Nullable;

public class OlapMdxResultCacheInfoGvi extends OlapMdxResultCacheInfo {

    private final String mdx;
    private final @Nullable String initialSelection;
    private final @Nullable String cellCountMax;
    private final @Nullable String tidyMaxRowCount;
    private final @Nullable String timeout;
    /**
     * Unlike the other options, tableFormat is not marked nullable, so callers must supply it.
     */
    private final String tableFormat;
    private final @Nullable String responseFormat;

    public OlapMdxResultCacheInfoGvi(OlapResultCacheKey cacheKey, String mdx, @Nullable String initialSelection, @Nullable String cellCountMax, @Nullable String tidyMaxRowCount, @Nullable String timeout, String tableFormat, @Nullable String responseFormat) {
        // The superclass stores the cache key.
        super(cacheKey);
        this.mdx = mdx;
        this.initialSelection = initialSelection;
        this.cellCountMax = cellCountMax;
        this.tidyMaxRowCount = tidyMaxRowCount;
        this.timeout = timeout;
        this.tableFormat = tableFormat;
        this.responseFormat = responseFormat;
    }

    public String getMdx() {
        return mdx;
    }

    public @Nullable String getInitialSelection() {
        return initialSelection;
    }

    public @Nullable String getCellCountMax() {
        return cellCountMax;
    }

    public @Nullable String getTidyMaxRowCount() {
        return tidyMaxRowCount;
    }

    public @Nullable String getTimeout() {
        return timeout;
    }

    public String getTableFormat() {
        return tableFormat;
    }

    public @Nullable String getResponseFormat() {
        return responseFormat;
    }
}
