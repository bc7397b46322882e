package rallemex.dorvefen.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * An integer number literal.
 */
public class MdxLongLiteralExpression extends MdxExpression {
    /**
     * A leaf with a single token, which is both its first and its last token.
     */
    private final CdMdxToken token;

    public MdxLongLiteralExpression(CdMdxToken token) {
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
     * Parsed again on every call; a value outside the long range throws NumberFormatException.
     */
    public long value() {
        return Long.parseLong(token.getLexeme());
    }

    @Override
    public String toString() {
        return token.getLexeme();
    }
}
