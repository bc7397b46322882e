package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;

/**
 * One property of a category member or hierarchy, e.g. ADD_CHILDREN = TRUE.
 */
public class MdxSelectCategoryProperty extends MdxSelectMemberProperty {
    /**
     * Adds no state of its own; the subtype only lets category property lists be typed apart.
     */
    public MdxSelectCategoryProperty(MdxIdentifierExpression name, MdxExpression value) {
        super(name, value);
    }
}
