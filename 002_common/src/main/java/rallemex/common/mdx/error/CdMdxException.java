package rallemex.common.mdx.error;

import rallemex.common.exception.CdError;
import rallemex.common.exception.CdErrorLocation;
import rallemex.common.exception.CdException;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * An error in an MDX text (scanner or parser), located in the text when known.
 */
public class CdMdxException extends CdException {
    private static final long serialVersionUID = -1360474196386577391L;

    /**
     * The location is null when unknown; the params are Serializable so the exception can be
     * serialized with them.
     */
    public CdMdxException(@Nullable final CdErrorLocation location, final CdMdxErrorCode code, final Serializable... params) {
        super(new CdError<>(location, code, params));
    }

    @Nullable
    public CdErrorLocation getLocation() {
        // Null when built without a location.
        return getError().getLocation();
    }
}
