package rallemex.common.mdx.scanner.exception;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxLocation;

import java.io.Serializable;

/**
 * Lexical error, located at the offending character.
 */
public class CdMdxScannerException extends CdMdxException {
    private static final long serialVersionUID = 4571339807719624716L;

    public CdMdxScannerException(final CdMdxLocation location, final CdMdxErrorCode code, final Serializable... params) {
        super(location, code, params);
    }

    @Override
    public CdMdxLocation getLocation() {
        // The constructor accepts only a CdMdxLocation, which this cast relies on the parent to
        // return unchanged.
        return (CdMdxLocation) super.getLocation();
    }
}
