package rallemex.xmla.server.dorvefen.server.engine;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.xmla.CdXmlaCaller;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;
import rallemex.xmla.model.message.XmlaProperty;
import rallemex.xmla.model.types.XmlaFormat;

import java.util.List;
import java.util.Objects;

/**
 * Key of a cached XMLA MDX result: the MDX, the response format, the caller behaviors and the
 * request properties (they change how the result is computed and written).
 */
public class XmlaResultStoreReferenceKey extends OlapResultStoreReferenceKey {
    private final XmlaFormat format;
    private final CdXmlaCaller behaviors;
    private final List<XmlaProperty> properties;
    private final String mdx;

    /**
     * The properties list is kept as given, not copied. Changing it after the key is stored
     * changes its equality and hash.
     */
    public XmlaResultStoreReferenceKey(XmlaFormat format, CdXmlaCaller behaviors, List<XmlaProperty> properties, String mdx) {
        this.format = format;
        this.behaviors = behaviors;
        this.properties = properties;
        this.mdx = mdx;
    }

    @Override
    public String getMdx() {
        return mdx;
    }

    @Override
    public int getMdxSize() {
        // Counts characters, not bytes. The MDX must not be null.
        return mdx.length();
    }

    /**
     * Only the MDX text is counted besides the key itself.
     */
    @Override
    public long sizeOf() {
        // Format, behaviors and properties are not counted.
        return CdRamUsageEstimator.shallowSizeOf(this) + CdRamUsageEstimator.sizeOf(mdx);
    }

    @Override
    public OlapMdxResultCacheInfo asMdxResultCacheInfo(OlapResultCacheKey cache) {
        // Only the names of the format and behaviors are kept, not the objects.
        return new XmlaCacheInfo(cache, mdx, format.name(), behaviors.name());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        XmlaResultStoreReferenceKey that = (XmlaResultStoreReferenceKey) o;
        // Format and behaviors are compared by identity. The properties are compared as a List, so
        // the same properties in another order make a different key.
        return format == that.format && behaviors == that.behaviors && mdx.equals(that.mdx)
                && properties.equals(that.properties);
    }

    @Override
    public int hashCode() {
        // Uses the same four fields as equals, so equal keys hash alike.
        return Objects.hash(format, behaviors, properties, mdx);
    }

    /**
     * The MDX and the response format of a cached XMLA result.
     */
    public static class XmlaCacheInfo extends OlapMdxResultCacheInfo {
        private final String mdx;
        private final String format;
        private final String behaviors;

        XmlaCacheInfo(OlapResultCacheKey cacheKey, String mdx, String format, String behaviors) {
            super(cacheKey);
            this.mdx = mdx;
            this.format = format;
            this.behaviors = behaviors;
        }

        public String getMdx() {
            return mdx;
        }

        public String getFormat() {
            return format;
        }
    }
}
