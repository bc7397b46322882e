package rallemex.dorvefen.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.common.mdx.scanner.token.CdMdxStringToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * A single or double quoted string literal.
 */
public class MdxStringLiteralExpression extends MdxExpression {
    private final CdMdxToken token;

    /**
     * The token must be a CdMdxStringToken, or value() throws ClassCastException.
     */
    public MdxStringLiteralExpression(CdMdxToken token) {
        this.token = token;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return token;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return token;
    }

    /**
     * Gives the token's value, while toString gives the lexeme as written, including its quotes.
     */
    public String value() {
        return ((CdMdxStringToken) token).getValue();
    }

    @Override
    public String toString() {
        return token.getLexeme();
    }
}
