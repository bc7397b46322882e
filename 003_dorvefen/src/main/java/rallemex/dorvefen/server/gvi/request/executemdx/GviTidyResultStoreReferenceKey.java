/*
 * Result-store key for tidy-format MDX results that also carries a response format supplied by the
 * caller.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import rallemex.common.gvi.GviConstants;

import org.jetbrains.annotations.Nullable;

public class GviTidyResultStoreReferenceKey extends GviResultStoreReferenceKey {
	@Nullable private final String responseFormat;

	public GviTidyResultStoreReferenceKey(String mdx, @Nullable String[] initialSelection, @Nullable Integer cellCountMax, @Nullable Integer tidyMaxRowCount, @Nullable Integer timeoutS, @Nullable String responseFormat) {
		super(mdx, initialSelection, cellCountMax, tidyMaxRowCount, timeoutS);
		this.responseFormat = responseFormat;
	}

	@Override
	protected GviConstants.TableFormat getTableFormat() {
		return GviConstants.TableFormat.tidy;
	}

	@Nullable
	@Override
	public String getResponseFormat() {
		// This key returns a stored value, unlike its siblings, so two tidy keys with equal MDX
		// and limits but different response formats are not equal.
		return responseFormat;
	}
}
