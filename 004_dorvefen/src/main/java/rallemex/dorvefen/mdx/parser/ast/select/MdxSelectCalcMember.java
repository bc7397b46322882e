package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import org.jetbrains.annotations.Nullable;

/**
 * MEMBER id AS formula [, properties] of a WITH clause or CREATE MEMBER statement.
 */
public class MdxSelectCalcMember extends MdxSelectWithClause {
    private final CdMdxToken member;
    private final MdxIdentifierExpression id;
    private final MdxExpression formula;
    @Nullable
    private final MdxSelectCalcMemberProperties properties;

    public MdxSelectCalcMember(CdMdxToken member, MdxIdentifierExpression id, MdxExpression formula, @Nullable MdxSelectCalcMemberProperties properties) {
        this.member = member;
        this.id = id;
        this.formula = formula;
        this.properties = properties;
    }

    @Override
    public CdMdxToken getFirstToken() {
        // The span starts at the MEMBER keyword.
        return member;
    }

    @Override
    public CdMdxToken getLastToken() {
        // The span ends at the last property when properties are given, otherwise at the end of
        // the formula.
        return properties != null ? properties.getLastToken() : formula.getLastToken();
    }

    public MdxIdentifierExpression getId() {
        return id;
    }

    public MdxExpression getFormula() {
        return formula;
    }

    /**
     * Null when the member declares no properties.
     */
    @Nullable
    public MdxSelectCalcMemberProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // A label only: the formula and properties are left out.
        return "MEMBER " + id + " AS ...";
    }
}
