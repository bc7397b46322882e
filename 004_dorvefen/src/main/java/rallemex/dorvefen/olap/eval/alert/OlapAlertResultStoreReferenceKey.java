package rallemex.dorvefen.olap.eval.alert;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;

/**
 * Key of the cached result of an alert: the MDX of its statement.
 */
public class OlapAlertResultStoreReferenceKey extends OlapResultStoreReferenceKey {
    private final String mdx;

    public OlapAlertResultStoreReferenceKey(String mdx) {
        this.mdx = mdx;
    }

    @Override
    public String getMdx() {
        return mdx;
    }

    @Override
    public int getMdxSize() {
        // Length in chars, not in UTF-8 bytes.
        return mdx.length();
    }

    @Override
    public long sizeOf() {
        // Counts the key object plus its MDX string.
        return CdRamUsageEstimator.shallowSizeOf(this) + CdRamUsageEstimator.sizeOf(mdx);
    }

    @Override
    public OlapMdxResultCacheInfo asMdxResultCacheInfo(OlapResultCacheKey cache) {
        return new AlertCacheInfo(cache, mdx);
    }

    /**
     * The alert MDX of a cached alert result.
     */
    public static class AlertCacheInfo extends OlapMdxResultCacheInfo {
        private final String mdx;

        /**
         * Package-private, so only code of this package builds it, as asMdxResultCacheInfo does.
         */
        AlertCacheInfo(OlapResultCacheKey cacheKey, String mdx) {
            super(cacheKey);
            this.mdx = mdx;
        }

        public String getMdx() {
            return mdx;
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equal only on the exact MDX text, where case and whitespace matter; hashCode uses the
        // same string, so the two agree.
        return other instanceof OlapAlertResultStoreReferenceKey && mdx.equals(((OlapAlertResultStoreReferenceKey) other).mdx);
    }

    @Override
    public int hashCode() {
        return mdx.hashCode();
    }
}
