package rallemex.dorvefen.mdx.parser.ast.expression.create;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.select.MdxSelectCalcMember;

import java.util.ArrayList;
import java.util.List;

/**
 * CREATE [SESSION] MEMBER id AS formula [, properties].
 */
public class MdxCreateCalcMemberStatementExpression extends MdxCreateStatementExpression {
    private final boolean sessionScoped;
    private final MdxSelectCalcMember member;

    public MdxCreateCalcMemberStatementExpression(CdMdxToken createToken, boolean sessionScoped, MdxSelectCalcMember member) {
        super(createToken);
        // Kept as parsed; the member itself does not carry the SESSION flag.
        this.sessionScoped = sessionScoped;
        this.member = member;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        // The span runs from the CREATE token to the member's last token.
        return member.getLastToken();
    }

    @Override
    public List<MdxExpression> getChildren() {
        // Only the id and the formula are listed, in that order; other parts of the member are not
        // children.
        List<MdxExpression> children = new ArrayList<>();
        children.add(member.getId());
        children.add(member.getFormula());
        return children;
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public MdxSelectCalcMember getMember() {
        return member;
    }

    @Override
    public String toString() {
        return "CREATE MEMBER " + member.getId();
    }
}
