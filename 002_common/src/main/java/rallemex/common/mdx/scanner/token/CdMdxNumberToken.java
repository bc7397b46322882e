package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;

/**
 * An unsigned number: LONG_LITERAL (digits only) or DOUBLE_LITERAL (with a '.' or an exponent).
 */
public class CdMdxNumberToken extends CdMdxToken {
    private static final long serialVersionUID = -4316101722017796592L;

    public CdMdxNumberToken(final boolean isDouble, final String lexeme, final CdMdxLocation location) {
        super(isDouble ? CdMdxTokenKind.DOUBLE_LITERAL : CdMdxTokenKind.LONG_LITERAL, lexeme, location);
    }

    public boolean isDouble() {
        return getKind() == CdMdxTokenKind.DOUBLE_LITERAL;
    }

    /**
     * Parses on every call. The scanner already checked that long lexemes fit; an exponent too
     * large for a double, such as 1e999, gives Infinity.
     */
    public Number getValue() {
        return isDouble() ? (Number) Double.parseDouble(getLexeme()) : (Number) Long.parseLong(getLexeme());
    }
}
