package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;

/**
 * A part of an MDX identifier: Name, [Name] or &amp;[Key].
 */
public abstract class CdMdxIdentifierToken extends CdMdxToken {
    private static final long serialVersionUID = 4937407862311425370L;

    /**
     * The subclasses are the regular and the delimited identifiers; keys are always delimited.
     */
    protected CdMdxIdentifierToken(final CdMdxTokenKind kind, final String lexeme, final CdMdxLocation location) {
        super(kind, lexeme, location);
    }

    /**
     * The identifier without its delimiters (and with the escaped ]] turned into ]).
     */
    public abstract String getIdentifier();

    /**
     * True for a key (&amp;[Key]).
     */
    public abstract boolean isKey();

    /**
     * True for [Name] and &[Key]. For a regular name, the lexeme and the identifier are the same
     * text.
     */
    public abstract boolean isDelimited();
}
