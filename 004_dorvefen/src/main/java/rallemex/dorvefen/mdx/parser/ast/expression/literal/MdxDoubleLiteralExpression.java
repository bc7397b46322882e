package rallemex.dorvefen.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * A decimal number literal.
 */
public class MdxDoubleLiteralExpression extends MdxExpression {
    private final CdMdxToken token;

    public MdxDoubleLiteralExpression(CdMdxToken token) {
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
     * Parsed again on every call; a lexeme that Double.parseDouble rejects throws
     * NumberFormatException.
     */
    public double value() {
        return Double.parseDouble(token.getLexeme());
    }

    @Override
    public String toString() {
        // Keeps the text as written, so its formatting survives a round trip.
        return token.getLexeme();
    }
}
