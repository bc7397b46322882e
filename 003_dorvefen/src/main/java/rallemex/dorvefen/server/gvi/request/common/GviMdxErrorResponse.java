/*
 * Error response for MDX failures: it wraps the error code and parameters in a GviError and passes
 * along the MDX text and an optional range. It reports the type "error/mdx".
 */
package rallemex.dorvefen.server.gvi.request.common;

import com.google.visualization.datasource.base.DataSourceParameters;

import rallemex.common.exception.CdErrorCode;
import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.dorvefen.server.gvi.request.common.errors.GviError;
import rallemex.dorvefen.ux.common.validation.UxMdxRange;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

public class GviMdxErrorResponse extends GviErrorResponse {

    public GviMdxErrorResponse(DataSourceParameters dsParams, CdErrorCode errorCode, Serializable[] params, String mdx, @Nullable UxMdxRange range) {
        super(dsParams, new GviError(errorCode, params), mdx, range);
    }

    @Override
    public boolean isMdxOnError() {
        // An unexpected empty statement is the only MDX error not blamed on the MDX text; every
        // other code returns true.
        if (error.getCode() == CdMdxErrorCode.PARSE_UNEXPECTED_EMPTY_STATEMENT) {
            return false;
        }
        return true;
    }

    @Override
    public String getFriendlyType() {
        return "error/mdx";
    }
}
