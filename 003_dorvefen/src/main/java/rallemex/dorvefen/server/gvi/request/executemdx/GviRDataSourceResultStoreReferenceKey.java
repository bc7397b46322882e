/*
 * Result-store key for an R data-source query, identified solely by its parameter object.
 * Equality, hash code, the reported MDX, the size and the cache info all derive from params.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import rallemex.common.system.CdRamUsageEstimator;
import rallemex.dorvefen.olap.component.context.cache.GviExecuteDataSourceQueryParams;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfo;
import rallemex.dorvefen.olap.component.context.cache.OlapMdxResultCacheInfoRDataSource;
import rallemex.dorvefen.olap.eval.cache.result.cache.OlapResultCacheKey;
import rallemex.dorvefen.olap.eval.cache.result.store.OlapResultStoreReferenceKey;

public class GviRDataSourceResultStoreReferenceKey extends OlapResultStoreReferenceKey {
	/**
	 * Shallow size is cached once per class, with -1 meaning not yet measured; the first sizeOf
	 * call measures it and later calls reuse it.
	 */
	private static long SHALLOW_SIZE_OF = -1L;

	private final GviExecuteDataSourceQueryParams params;

	public GviRDataSourceResultStoreReferenceKey(GviExecuteDataSourceQueryParams params) {
		this.params = params;
	}

	public long sizeOf() {
		var size = SHALLOW_SIZE_OF != -1L ? SHALLOW_SIZE_OF : (SHALLOW_SIZE_OF = CdRamUsageEstimator.shallowSizeOf(this));
		size += params.sizeOf();
		return size;
	}

	public String getMdx() {
		return params.getMdx();
	}

	public int getMdxSize() {
		// Counts the characters of both the MDX and the R script, so an MDX of 120 characters and
		// a script of 30 give 150.
		return params.getMdx().length() + params.getRScript().length();
	}

	public OlapMdxResultCacheInfo asMdxResultCacheInfo(OlapResultCacheKey cache) {
		return new OlapMdxResultCacheInfoRDataSource(cache, params);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		var that = (GviRDataSourceResultStoreReferenceKey) o;
		// Only params decides equality, and the getClass check rejects keys of any other class
		// even when their params are equal.
		return params != null ? params.equals(that.params) : that.params == null;
	}

	@Override
	public int hashCode() {
		return params != null ? params.hashCode() : 0;
	}
}
