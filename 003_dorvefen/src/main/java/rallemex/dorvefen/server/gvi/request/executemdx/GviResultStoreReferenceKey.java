/*
 * Abstract result-store key for a GVI MDX request, built from the MDX text and an optional initial
 * selection, cell-count limit, tidy row limit and timeout. Subclasses supply the table format and
 * response format. Both formats feed the cache info, and the response format also takes part in
 * equality and hashing.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import com.google.gson.Gson;

import rallemex.common.gvi.GviConstants;
import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfoGvi;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;

import java.util.Arrays;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

public abstract class GviResultStoreReferenceKey extends OlapResultStoreReferenceKey {
	/**
	 * Shallow size is cached on the first sizeOf call, with -1 as the not-measured marker. Because
	 * the field is static, one measured value is reused for every instance.
	 */
	private static long SHALLOW_SIZE_OF = -1L;

	private final String					mdx;
	@Nullable private final String[]		initialSelection;
	@Nullable private final Integer			cellCountMax;
	@Nullable private final Integer			tidyMaxRowCount;
	@Nullable private final Integer			timeoutS;

	public GviResultStoreReferenceKey(String mdx, @Nullable String[] initialSelection, @Nullable Integer cellCountMax, @Nullable Integer tidyMaxRowCount, @Nullable Integer timeoutS) {
		this.mdx = mdx;
		this.initialSelection = initialSelection;
		this.cellCountMax = cellCountMax;
		this.tidyMaxRowCount = tidyMaxRowCount;
		this.timeoutS = timeoutS;
	}

	public long sizeOf() {
		var size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
		// Only the MDX string is added to the shallow size; the selection array is not counted.
		size += CdRamUsageEstimator.sizeOf(mdx);
		return size;
	}
	public String getMdx() {
	    return mdx;
	}

	public int getMdxSize() {
		return mdx.length();
	}

	public OlapMdxResultCacheInfo asMdxResultCacheInfo(OlapResultCacheKey cache) {
		// Each optional field becomes a string or stays null. The selection array is written as a
		// Gson JSON array, so {"a","b"} gives ["a","b"], and integers go through String.valueOf,
		// so 5000 gives "5000".
		var initialSelection = this.initialSelection != null ? new Gson().toJson(this.initialSelection) : null;
		var cellCountMax = this.cellCountMax != null ? String.valueOf(this.cellCountMax) : null;
		var tidyMaxRowCount = this.tidyMaxRowCount != null ? String.valueOf(this.tidyMaxRowCount) : null;
		var timeoutS = this.timeoutS != null ? String.valueOf(this.timeoutS) : null;
		var tableFormat = getTableFormat();
		var responseFormat = getResponseFormat();
		return new OlapMdxResultCacheInfoGvi(cache, mdx, initialSelection, cellCountMax, tidyMaxRowCount, timeoutS,
				tableFormat.name(), responseFormat);
	}

	protected abstract GviConstants.TableFormat getTableFormat();

	@Nullable
	protected abstract String getResponseFormat();

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		var that = (GviResultStoreReferenceKey) o;
		// Selection arrays are compared by content through Arrays.equals. The table format is not
		// compared directly, because the getClass check already keeps subclasses apart.
		return Objects.equals(mdx, that.mdx) && Arrays.equals(initialSelection, that.initialSelection)
				&& Objects.equals(cellCountMax, that.cellCountMax) && Objects.equals(tidyMaxRowCount, that.tidyMaxRowCount)
				&& Objects.equals(timeoutS, that.timeoutS) && Objects.equals(getResponseFormat(), that.getResponseFormat());
	}

	@Override
	public int hashCode() {
		var result = Objects.hash(mdx, cellCountMax, tidyMaxRowCount, timeoutS, getResponseFormat());
		// The array hash is folded in separately because Objects.hash would hash the array by
		// identity, which would not agree with the content-based equals.
		result = 31 * result + Arrays.hashCode(initialSelection);
		return result;
	}
}
