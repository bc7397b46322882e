package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;

/**
 * A keyword (SELECT, WHERE, ASC...): its kind says which one, its lexeme keeps the case as written.
 */
public class CdMdxKeywordToken extends CdMdxToken {
    private static final long serialVersionUID = -8783931616001183305L;

    public CdMdxKeywordToken(final CdMdxTokenKind kind, final String lexeme, final CdMdxLocation location) {
        super(kind, lexeme, location);
    }

    /**
     * The keyword in upper case (e.g. SELECT).
     */
    public String getKeyword() {
        // Each keyword's text equals its constant name, so this is upper case whatever case the
        // lexeme was written in.
        return getKind().name();
    }
}
