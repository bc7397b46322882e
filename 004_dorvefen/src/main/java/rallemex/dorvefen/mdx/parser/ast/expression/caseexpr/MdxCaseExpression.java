package rallemex.dorvefen.mdx.parser.ast.expression.caseexpr;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * CASE [value] WHEN w1 THEN t1 ... [ELSE e] END. Without a value (searched form) each WHEN is a
 * condition; otherwise each WHEN is compared to the value.
 */
public class MdxCaseExpression extends MdxExpression {
    private final CdMdxToken caseToken;
    private final CdMdxToken endToken;
    /**
     * Null in the searched form, where each WHEN is a condition.
     */
    @Nullable
    private final MdxExpression value;
    private final List<MdxExpression> whens;
    private final List<MdxExpression> thens;
    /**
     * Null when there is no ELSE branch.
     */
    @Nullable
    private final MdxExpression elseExpr;

    public MdxCaseExpression(CdMdxToken caseToken, CdMdxToken endToken, @Nullable MdxExpression value,
                             List<MdxExpression> whens, List<MdxExpression> thens, @Nullable MdxExpression elseExpr) {
        this.caseToken = caseToken;
        this.endToken = endToken;
        this.value = value;
        this.whens = whens;
        this.thens = thens;
        this.elseExpr = elseExpr;
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Order is value, then each WHEN followed by its THEN, then ELSE; e.g. CASE x WHEN 1 THEN
        // a END gives [x, 1, a].
        List<MdxExpression> children = new ArrayList<>();
        if (value != null) {
            children.add(value);
        }
        // WHENs and THENs pair by index; a thens list shorter than whens makes get throw.
        for (int ii = 0; ii < whens.size(); ii++) {
            children.add(whens.get(ii));
            children.add(thens.get(ii));
        }
        if (elseExpr != null) {
            children.add(elseExpr);
        }
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        // The span runs from CASE to END, so asMdx covers the whole expression.
        return caseToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return endToken;
    }

    @Nullable
    public MdxExpression getValue() {
        return value;
    }

    public List<MdxExpression> getWhens() {
        return whens;
    }

    public List<MdxExpression> getThens() {
        return thens;
    }

    @Nullable
    public MdxExpression getElse() {
        return elseExpr;
    }

    @Override
    public String toString() {
        return "CASE ... END";
    }
}
