package rallemex.dorvefen.mdx.parser.exception;

import rallemex.common.mdx.error.CdMdxErrorCode;
import rallemex.common.mdx.error.CdMdxException;
import rallemex.common.mdx.scanner.CdMdxToken;

import java.io.Serializable;

import org.jetbrains.annotations.Nullable;

/**
 * Syntax error located at the offending token.
 */
public class MdxParserException extends CdMdxException {
    /**
     * Fixed so serialized errors stay readable; changing it breaks reading earlier instances.
     */
    private static final long serialVersionUID = 5290127411883065162L;

    public MdxParserException(@Nullable CdMdxToken token, CdMdxErrorCode errorCode, Serializable... params) {
        // A null token is accepted and gives an error without a location.
        super(token != null ? token.getLocation() : null, errorCode, params);
    }
}
