package rallemex.dorvefen.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * The TRUE keyword.
 */
public class MdxTrueLiteralExpression extends MdxExpression {
    /**
     * A leaf with a single token; toString keeps the keyword's original spelling and case.
     */
    private final CdMdxToken token;

    public MdxTrueLiteralExpression(CdMdxToken token) {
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

    @Override
    public String toString() {
        return token.getLexeme();
    }
}
