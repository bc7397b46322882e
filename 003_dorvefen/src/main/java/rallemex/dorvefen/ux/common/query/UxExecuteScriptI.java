package rallemex.dorvefen.ux.common.query;

import rallemex.common.version.CdVersion;
import rallemex.dorvefen.request.log.OlapRequestId;

import org.jetbrains.annotations.Nullable;

/**
 * An MDX script execution request of the MDX console (regular or tidy result).
 */
public interface UxExecuteScriptI {

    OlapRequestId getRequestId();

    /**
     * The version, script name and MDX hash may be null. Schema and script are always expected.
     */
    @Nullable
    CdVersion getVersion();

    String getSchema();

    @Nullable
    String getScriptName();

    @Nullable
    String getMdxHash();

    String getScript();

    boolean isForDebug();
}
