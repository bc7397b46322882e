package rallemex.dorvefen.ux.mdx.queries.execute.result;

import rallemex.dorvefen.ux.UxActionResult;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Reply of a script run: a script error, the statement summaries (several statements) or the
 * statement results.
 */
@SuppressWarnings("unused")
public class UxExecuteMdxScriptResult extends UxActionResult {

    private final String requestId;
    @Nullable private final UxExecuteMdxError error;
    @Nullable private final List<UxExecuteMdxResultInfo> infos;
    @Nullable private final List<UxExecuteMdxResult> results;

    /**
     * Private so the factories below are the only way in; each sets exactly one of error, infos
     * and results.
     */
    private UxExecuteMdxScriptResult(String requestId, @Nullable UxExecuteMdxError error, @Nullable List<UxExecuteMdxResultInfo> infos,
                                     @Nullable List<UxExecuteMdxResult> results) {
        this.requestId = requestId;
        this.error = error;
        this.infos = infos;
        this.results = results;
    }

    public static UxExecuteMdxScriptResult createFromError(String requestId, UxExecuteMdxError error) {
        return new UxExecuteMdxScriptResult(requestId, error, null, null);
    }

    public static UxExecuteMdxScriptResult createFromInfos(String requestId, List<UxExecuteMdxResultInfo> infos) {
        return new UxExecuteMdxScriptResult(requestId, null, infos, null);
    }

    public static UxExecuteMdxScriptResult createFromResults(String requestId, List<UxExecuteMdxResult> results) {
        return new UxExecuteMdxScriptResult(requestId, null, null, results);
    }

    /**
     * True when the script itself failed or any statement summary or result reports an error.
     * Empty lists give false, so a script with no statements counts as a success.
     */
    @Override
    public boolean isMdxOnError() {
        if (error != null) {
            return true;
        }
        if (infos != null) {
            for (UxExecuteMdxResultInfo info : infos) {
                if (info.isError()) {
                    return true;
                }
            }
        }
        if (results != null) {
            for (UxExecuteMdxResult result : results) {
                if (result.isMdxOnError()) {
                    return true;
                }
            }
        }
        return false;
    }
}
