package rallemex.dorvefen.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCategoryMember;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE [SESSION] CATEGORY MEMBER statement.
 */
public class MdxCreateCategoryMemberStatementExpression extends MdxCreateStatementExpression {
    private final MdxSelectCategoryMember categoryMember;

    public MdxCreateCategoryMemberStatementExpression(CdMdxToken createToken, MdxSelectCategoryMember categoryMember) {
        super(createToken);
        this.categoryMember = categoryMember;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // The span runs from the CREATE token to the category member's last token.
        return categoryMember.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Only the id and the formula are listed, in that order; other parts of the member are not
        // children.
        List<MdxExpression> children = new ArrayList<>();
        children.add(categoryMember.getId());
        children.add(categoryMember.getFormula());
        return children;
    }

    public MdxSelectCategoryMember getCategoryMember() {
        return categoryMember;
    }

    @Override
    public String toString() {
        return "CREATE CATEGORY MEMBER " + categoryMember.getId();
    }
}
