/*
 * Holds the text inputs of a data-source query as an immutable value: an MDX statement, an R
 * script and three optional axis and header builder strings. equals and hashCode compare all five
 * fields. sizeOf estimates the memory footprint from a cached shallow size plus the size of each
 * string held.
 */
package rallemex.dorvefen.olap.component.context.cache;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.common.utils.CdStringUtils;

import org.jetbrains.annotations.Nullable;

public class GviExecuteDataSourceQueryParams {

    /**
     * Shallow size of one instance, computed on the first sizeOf call and then reused, with -1
     * meaning not yet computed; it is static because every instance has the same layout.
     */
    private static long SHALLOW_SIZE_OF = -1L;

    private final String mdx;
    private final String rScript;
    private final @Nullable String axisColumns;
    private final @Nullable String axisMdxBuilder;
    private final @Nullable String headerMdxBuilder;

    public GviExecuteDataSourceQueryParams(String mdx, String rScript, String axisColumns, String axisMdxBuilder, String headerMdxBuilder) {
        // Values failing isNotEmpty are stored as "", so an empty MDX or script and a missing one
        // give equal objects with equal hashes.
        this.mdx = CdStringUtils.isNotEmpty(mdx) ? mdx : "";
        this.rScript = CdStringUtils.isNotEmpty(rScript) ? rScript : "";
        this.axisColumns = axisColumns;
        this.axisMdxBuilder = axisMdxBuilder;
        this.headerMdxBuilder = headerMdxBuilder;
    }

    public long sizeOf() {
        // The assignment inside the ternary fills the static cache on first use, so later calls on
        // any instance skip shallowSizeOf.
        long size = SHALLOW_SIZE_OF != -1 ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
        size += CdRamUsageEstimator.sizeOf(mdx);
        size += CdRamUsageEstimator.sizeOf(rScript);
        // Absent nullable strings add nothing, while mdx and rScript are always counted.
        if (axisColumns != null) {
            size += CdRamUsageEstimator.sizeOf(axisColumns);
        }
        if (axisMdxBuilder != null) {
            size += CdRamUsageEstimator.sizeOf(axisMdxBuilder);
        }
        if (headerMdxBuilder != null) {
            size += CdRamUsageEstimator.sizeOf(headerMdxBuilder);
        }
        return size;
    }

    public String getMdx() {
        return mdx;
    }

    public String getRScript() {
        return rScript;
    }

    public @Nullable String getAxisColumns() {
        return axisColumns;
    }

    public @Nullable String getAxisMdxBuilder() {
        return axisMdxBuilder;
    }

    public @Nullable String getHeaderMdxBuilder() {
        return headerMdxBuilder;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GviExecuteDataSourceQueryParams that = (GviExecuteDataSourceQueryParams) o;

        if (mdx != null ? !mdx.equals(that.mdx) : that.mdx != null) return false;
        if (rScript != null ? !rScript.equals(that.rScript) : that.rScript != null) return false;
        if (axisColumns != null ? !axisColumns.equals(that.axisColumns) : that.axisColumns != null) return false;
        if (axisMdxBuilder != null ? !axisMdxBuilder.equals(that.axisMdxBuilder) : that.axisMdxBuilder != null)
            return false;
        return headerMdxBuilder != null ? headerMdxBuilder.equals(that.headerMdxBuilder) : that.headerMdxBuilder == null;

    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination. With mdx and rScript both "" and the other
        // three null, every term is 0, so the hash is 0.
        int result = mdx != null ? mdx.hashCode() : 0;
        result = 31 * result + (rScript != null ? rScript.hashCode() : 0);
        result = 31 * result + (axisColumns != null ? axisColumns.hashCode() : 0);
        result = 31 * result + (axisMdxBuilder != null ? axisMdxBuilder.hashCode() : 0);
        result = 31 * result + (headerMdxBuilder != null ? headerMdxBuilder.hashCode() : 0);
        return result;
    }
}
