/*
 * Represents an axis clause introduced by its own axis token. It extends the generic query axis
 * clause but uses a different first and last token.
 */
package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;

import org.jetbrains.annotations.Nullable;

public class MdxSelectExtraAxisClause extends MdxSelectQueryAxisClause {

    private final CdMdxToken axis;

    public MdxSelectExtraAxisClause(CdMdxToken axis, MdxSelectAxisName axisName, @Nullable CdMdxToken nonEmpty,
            MdxExpression expression,
            @Nullable MdxSelectDimensionPropertyListClause dimensionPropertyListClause) {
        // Always marked as not coming from a filter-by clause.
        super(nonEmpty, expression, dimensionPropertyListClause, axisName, false);
        this.axis = axis;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return axis;
    }

    @Override
    public CdMdxToken getLastToken() {
        // The span ends at the dimension property list if one was parsed, otherwise at the axis
        // expression; unlike the parent class, it does not use the axis name token here.
        if(this.dimensionPropertyListClause != null) {
            return this.dimensionPropertyListClause.getLastToken();
        }
        return this.expression.getLastToken();
    }

    @Override
    public String toString() {
        return "AXIS " + axisName + " ..."; //$NON-NLS-1$//$NON-NLS-2$
    }
}
