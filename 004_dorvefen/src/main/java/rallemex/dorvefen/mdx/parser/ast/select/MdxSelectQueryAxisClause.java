/*
 * Represents one query axis of a SELECT. It holds an axis expression, an optional nonEmpty token,
 * an optional dimension property list and the axis name, plus a flag that tells whether the axis
 * came from a filter-by clause. Subclasses read the protected fields directly to compute their own
 * spans.
 */
package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import org.jetbrains.annotations.Nullable;

public class MdxSelectQueryAxisClause extends MdxSelectEntity {

    @Nullable
    protected final CdMdxToken nonEmpty;
    protected final MdxExpression expression;
    @Nullable
    protected final MdxSelectDimensionPropertyListClause dimensionPropertyListClause;
    protected final MdxSelectAxisName axisName;
    private final boolean fromFilterBy;

    public MdxSelectQueryAxisClause(
            @Nullable CdMdxToken nonEmpty,
            MdxExpression expression,
            @Nullable MdxSelectDimensionPropertyListClause dimensionPropertyListClause,
            MdxSelectAxisName axisName,
            boolean fromFilterBy) {
        this.nonEmpty = nonEmpty;

        this.expression = expression;
        this.dimensionPropertyListClause = dimensionPropertyListClause;

        this.axisName = axisName;

        this.fromFilterBy = fromFilterBy;
    }

    @Override
    public CdMdxToken getFirstToken() {
        // Starts at the nonEmpty token when one was parsed, otherwise at the expression's first
        // token.
        return nonEmpty != null ? nonEmpty : expression.getFirstToken();
    }

    @Override
    public CdMdxToken getLastToken() {
        // Ends at the axis name's last token; MdxSelectExtraAxisClause overrides this to end at
        // its property list or its expression instead.
        return axisName.getLastToken();
    }

    public boolean isFromFilterBy() {
        return this.fromFilterBy;
    }

    public boolean isNonEmpty() {
        // True exactly when a nonEmpty token was supplied to the constructor.
        return this.nonEmpty != null;
    }

    public MdxExpression getExpression() {
        return this.expression;
    }

    @Nullable
    public MdxSelectDimensionPropertyListClause getDimensionPropertyListClause() {
        return this.dimensionPropertyListClause;
    }

    public MdxSelectAxisName getAxisName() {
        return this.axisName;
    }

    public boolean isTidyPaging() {
        return axisName.isTidyPaging();
    }

    @Override
    public String toString() {
        return "... ON " + axisName; //$NON-NLS-1$
    }
}
