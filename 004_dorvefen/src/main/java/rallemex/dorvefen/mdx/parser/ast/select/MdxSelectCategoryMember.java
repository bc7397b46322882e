package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;

import org.jetbrains.annotations.Nullable;

/**
 * [CALCULATED] CATEGORY MEMBER id AS formula [, properties].
 */
public class MdxSelectCategoryMember extends MdxSelectWithClause {
    /**
     * Passed in because the leading keyword depends on which optional words come before CATEGORY.
     */
    private final CdMdxToken firstToken;
    private final boolean sessionScoped;
    private final boolean calculated;
    private final MdxIdentifierExpression id;
    private final MdxExpression formula;
    private final boolean dynamicEvaluation;
    @Nullable
    private final MdxSelectCategoryProperties properties;

    public MdxSelectCategoryMember(CdMdxToken firstToken, boolean sessionScoped, boolean calculated, MdxIdentifierExpression id,
                                   MdxExpression formula, boolean dynamicEvaluation, @Nullable MdxSelectCategoryProperties properties) {
        this.firstToken = firstToken;
        this.sessionScoped = sessionScoped;
        this.calculated = calculated;
        this.id = id;
        this.formula = formula;
        this.dynamicEvaluation = dynamicEvaluation;
        this.properties = properties;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return firstToken;
    }

    @Override
    public CdMdxToken getLastToken() {
        // The span ends at the last property when properties are given, otherwise at the end of
        // the formula.
        return properties != null ? properties.getLastToken() : formula.getLastToken();
    }

    public boolean isSessionScoped() {
        return sessionScoped;
    }

    public boolean isCalculated() {
        return calculated;
    }

    public MdxIdentifierExpression getId() {
        return id;
    }

    public MdxExpression getFormula() {
        return formula;
    }

    public boolean isDynamicEvaluation() {
        return dynamicEvaluation;
    }

    /**
     * Null when the member declares no properties.
     */
    @Nullable
    public MdxSelectCategoryProperties getProperties() {
        return properties;
    }

    @Override
    public String toString() {
        // A label only: it omits CALCULATED, the session scope and the formula.
        return "CATEGORY MEMBER " + id + " AS ...";
    }
}
