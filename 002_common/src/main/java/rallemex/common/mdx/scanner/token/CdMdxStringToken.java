package rallemex.common.mdx.scanner.token;

import rallemex.common.mdx.scanner.CdMdxLocation;
import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.CdMdxTokenKind;

/**
 * 'text' or "text"; the quote is doubled to be written within the text.
 */
public class CdMdxStringToken extends CdMdxToken {
    private static final long serialVersionUID = 7437542946305658064L;

    private final String value;

    /**
     * The lexeme keeps the quotes and the doubled quotes. The value may contain end of lines,
     * since strings can span several lines.
     */
    public CdMdxStringToken(final boolean doubleQuoted, final String lexeme, final String value, final CdMdxLocation location) {
        super(doubleQuoted ? CdMdxTokenKind.DOUBLE_QUOTED_STRING : CdMdxTokenKind.SINGLE_QUOTED_STRING, lexeme, location);
        this.value = value;
    }

    /**
     * The text without its quotes, the doubled quotes turned into one.
     */
    public String getValue() {
        return value;
    }
}
