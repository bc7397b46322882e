package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.common.mdx.scanner.CdMdxTokenKind;

/**
 * An identifier written without delimiters: a letter or '_' followed by letters, digits, '_' or '$'.
 */
public class CdMdxRegularIdentifierToken extends CdMdxIdentifierToken {
    private static final long serialVersionUID = -6338826063770932858L;

    /**
     * A name that matches a keyword never reaches this class, since the scanner makes a keyword
     * token instead. The identifier is the lexeme unchanged.
     */
    public CdMdxRegularIdentifierToken(final String lexeme, final CdMdxLocation location) {
        super(CdMdxTokenKind.REGULAR_IDENTIFIER, lexeme, location);
    }

    @Override
    public String getIdentifier() {
        return getLexeme();
    }

    @Override
    public boolean isKey() {
        return false;
    }

    @Override
    public boolean isDelimited() {
        return false;
    }
}
