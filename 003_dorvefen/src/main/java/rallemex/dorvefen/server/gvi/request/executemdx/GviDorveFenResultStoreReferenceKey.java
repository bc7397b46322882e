/*
 * Result-store key for MDX results in the ic3 table format; every key field is handled by the base
 * class.
 */
package rallemex.dorvefen.server.gvi.request.executemdx;

import rallemex.common.gvi.GviConstants;

import org.jetbrains.annotations.Nullable;

public class GviDorveFenResultStoreReferenceKey extends GviResultStoreReferenceKey {

	public GviDorveFenResultStoreReferenceKey(String mdx,
											@Nullable String[] initialSelection,
											@Nullable Integer cellCountMax,
											@Nullable Integer tidyMaxRowCount,
											@Nullable Integer timeoutS) {
		super(mdx, initialSelection, cellCountMax, tidyMaxRowCount, timeoutS);
	}

	@Override
	protected GviConstants.TableFormat getTableFormat() {
		return GviConstants.TableFormat.ic3;
	}

	@Nullable
	@Override
	protected String getResponseFormat() {
		// This null response format still takes part in the base equals and hashCode, and the base
		// getClass check keeps this key apart from the other subclasses.
		return null;
	}
}
