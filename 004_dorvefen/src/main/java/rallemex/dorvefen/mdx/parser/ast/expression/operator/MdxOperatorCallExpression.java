package rallemex.dorvefen.mdx.parser.ast.expression.operator;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import org.jetbrains.annotations.Nullable;

/**
 * Operator call; the operator is one token or, for operators spelled with two words (IS NOT,
 * NOT IN, ...), two tokens.
 */
public abstract class MdxOperatorCallExpression extends MdxExpression {
    /**
     * token2 is null for operators spelled with one word.
     */
    protected final CdMdxToken token1;
    @Nullable
    protected final CdMdxToken token2;

    protected MdxOperatorCallExpression(CdMdxToken token1, @Nullable CdMdxToken token2) {
        this.token1 = token1;
        this.token2 = token2;
    }

    /**
     * Upper-cased operator text, e.g. "+", "AND", "IS NOT".
     */
    public String getOperatorName() {
        // The words are upper-cased and joined by a single space, e.g. "is" and "not" give "IS
        // NOT" whatever spacing the source used.
        String name = token1.getLexeme().toUpperCase();
        return token2 == null ? name : name + " " + token2.getLexeme().toUpperCase();
    }

    @Override
    public String toString() {
        return getOperatorName();
    }
}
