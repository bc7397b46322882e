package rallemex.dorvefen.mdx.parser.ast.expression.option;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * Function flag keyword given as an argument, e.g. SELF_AND_AFTER or BDESC.
 */
public class MdxOptionExpression extends MdxExpression {
    /**
     * A leaf with a single token, which is both its first and its last token.
     */
    private final CdMdxToken option;

    public MdxOptionExpression(CdMdxToken option) {
        this.option = option;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public CdMdxToken getFirstToken() {
        return option;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return option;
    }

    /**
     * Returns the raw token, so callers compare its lexeme themselves.
     */
    public CdMdxToken getOption() {
        return option;
    }

    @Override
    public String toString() {
        return option.getLexeme();
    }
}
