/*
 * Top-level payload of a script reply, keyed by the request id. It is built only through the three
 * factories: empty, error-only, or per-statement results. isMdxOnError reports an error at the
 * script level or in any statement result.
 */
package rallemex.dorvefen.ux.mdx.queries.tidyExecute.result;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public class UxTidyExecuteMdxScriptResult extends UxActionResult {
	private final String requestId;
	@Nullable
	private final UxTidyExecuteMdxError error;
	@Nullable
	private final List<UxTidyExecuteMdxResult> results;

	private UxTidyExecuteMdxScriptResult(String requestId, @Nullable UxTidyExecuteMdxError error, @Nullable List<UxTidyExecuteMdxResult> results) {
		this.requestId=requestId;
		this.error=error;
		// Empty lists are stored as null, so createFromResults with no results matches what
		// empty(requestId) produces.
		this.results=results==null || results.isEmpty() ? null : results;
	}

	@Override
	public boolean isMdxOnError() {
		// A script-level error wins; otherwise each statement result is checked, and the loop
		// stops at the first one on error.
		if (this.error!=null) return true;
		if (this.results!=null) {
			for (UxTidyExecuteMdxResult result : this.results) {
				if (result.isMdxOnError()) return true;
			}
		}
		return false;
	}

	@Override
	public boolean serializeSpecialFloatingPointValues() {
		return true;
	}

	public static UxTidyExecuteMdxScriptResult empty(String requestId) {
		return new UxTidyExecuteMdxScriptResult(requestId, null, null);
	}

	public static UxTidyExecuteMdxScriptResult createFromError(String requestId, UxTidyExecuteMdxError error) {
		return new UxTidyExecuteMdxScriptResult(requestId, error, null);
	}

	public static UxTidyExecuteMdxScriptResult createFromResults(String requestId, List<UxTidyExecuteMdxResult> results) {
		return new UxTidyExecuteMdxScriptResult(requestId, null, results);
	}
}
