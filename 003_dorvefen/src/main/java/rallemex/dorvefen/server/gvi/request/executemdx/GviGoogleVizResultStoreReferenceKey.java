/*
 * Result-store key for MDX results in the google table format; it differs from the sibling keys
 * only by its class and the format it reports.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import rallemex.common.gvi.GviConstants;

import org.jetbrains.annotations.Nullable;

public class GviGoogleVizResultStoreReferenceKey extends GviResultStoreReferenceKey {

	public GviGoogleVizResultStoreReferenceKey(String mdx,
											   @Nullable String[] initialSelection,
											   @Nullable Integer cellCountMax,
											   @Nullable Integer tidyMaxRowCount,
											   @Nullable Integer timeoutS) {
		super(mdx, initialSelection, cellCountMax, tidyMaxRowCount, timeoutS);
	}

	@Override
	protected GviConstants.TableFormat getTableFormat() {
		return GviConstants.TableFormat.google;
	}

	@Nullable
	@Override
	protected String getResponseFormat() {
		// No response format is used here, so null is the value the base class hashes and
		// compares.
		return null;
	}
}
