package rallemex.dorvefen.mdx.parser.ast.expression.drillthrough;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * One column of the RETURN clause of a DRILLTHROUGH statement, with its optional AS name.
 */
public class MdxDrillthroughReturnExpression extends MdxExpression {
    private final MdxExpression expression;
    @Nullable
    private final CdMdxToken alias;

    public MdxDrillthroughReturnExpression(MdxExpression expression, @Nullable CdMdxToken alias) {
        this.expression = expression;
        this.alias = alias;
    }

    /**
     * The alias is a bare token, not an expression, so the column expression is the only child.
     */
    @Override
    public List<MdxExpression> getChildren() {
        List<MdxExpression> children = new ArrayList<>();
        children.add(expression);
        return children;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return expression.getFirstToken();
    }

    /**
     * With an alias the span runs to the alias name, e.g. "[Measures].[X] AS Y" ends at Y; without
     * one it ends with the expression.
     */
    @Override
    protected CdMdxToken doGetLastToken() {
        return alias != null ? alias : expression.getLastToken();
    }

    public MdxExpression getExpression() {
        return expression;
    }

    @Override
    public String toString() {
        return expression + (alias != null ? " AS " + alias.getLexeme() : "");
    }
}
