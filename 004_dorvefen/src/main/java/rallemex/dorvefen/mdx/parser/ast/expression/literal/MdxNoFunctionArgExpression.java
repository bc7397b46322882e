package rallemex.dorvefen.mdx.parser.ast.expression.literal;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.Collections;
import java.util.List;

/**
 * Placeholder for a function argument slot left empty, as in Foo(a, , c). It has no text of its
 * own: its span is the separator token that follows the empty slot.
 */
public class MdxNoFunctionArgExpression extends MdxExpression {
    private final CdMdxToken separator;

    public MdxNoFunctionArgExpression(CdMdxToken separator) {
        this.separator = separator;
    }

    @Override
    public List<MdxExpression> getChildren() {
        return Collections.emptyList();
    }

    /**
     * The span is the separator that follows the empty slot, so the first and last tokens are the
     * same token.
     */
    @Override
    public CdMdxToken getFirstToken() {
        return separator;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return separator;
    }

    /**
     * Contributes no text, so an empty slot stays empty when the expression is written out.
     */
    @Override
    public String asMdx() {
        return "";
    }

    @Override
    public String toString() {
        // A marker that makes the empty slot visible in debug output.
        return "<empty>";
    }
}
