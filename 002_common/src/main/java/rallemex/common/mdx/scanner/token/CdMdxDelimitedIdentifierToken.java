package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.common.mdx.scanner.CdMdxTokenKind;

/**
 * [Name] or, for a key, &amp;[Key]; a ']' within the name is written ']]'.
 */
public class CdMdxDelimitedIdentifierToken extends CdMdxIdentifierToken {
    private static final long serialVersionUID = 3101546787604516040L;

    private final String identifier;

    /**
     * The key flag chooses the kind, which isKey() reads back. The lexeme is the text as written;
     * the identifier has the delimiters and the "]]" escapes removed.
     */
    public CdMdxDelimitedIdentifierToken(final boolean key, final String lexeme, final String identifier, final CdMdxLocation location) {
        super(key ? CdMdxTokenKind.AMP_DELIMITED_IDENTIFIER : CdMdxTokenKind.DELIMITED_IDENTIFIER, lexeme, location);
        this.identifier = identifier;
    }

    @Override
    public String getIdentifier() {
        return identifier;
    }

    @Override
    public boolean isKey() {
        return getKind() == CdMdxTokenKind.AMP_DELIMITED_IDENTIFIER;
    }

    @Override
    public boolean isDelimited() {
        return true;
    }
}
