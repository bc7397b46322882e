/*
 * Represents a named-set definition in a WITH clause, binding a named-set identifier to a formula
 * expression with a flag for dynamic evaluation. Its span runs from the set keyword token to the
 * formula's last token, and the name parts are read through the identifier.
 */
package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxNamedSetIdentifierExpression;

import org.jetbrains.annotations.Nullable;

public class MdxSelectNamedSet extends MdxSelectWithClause {

    private final CdMdxToken set;
    private final MdxNamedSetIdentifierExpression id;
    private final MdxExpression formula;
    /**
     * Stored as given; this class only reports it through isDynamicEvaluation and does not act on
     * it.
     */
    private final boolean dynamicEvaluation;

    public MdxSelectNamedSet(
            CdMdxToken set,
            MdxNamedSetIdentifierExpression id,
            MdxExpression formula,
            boolean dynamicEvaluation) {
        this.set = set;
        this.id = id;
        this.formula = formula;
        this.dynamicEvaluation = dynamicEvaluation;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return set;
    }

    @Override
    public CdMdxToken getLastToken() {
        return formula.getLastToken();
    }

    public MdxNamedSetIdentifierExpression getId() {
        return id;
    }

    @Nullable
    public String getCubeName() {
        // Delegates to the identifier, and the result may be null.
        return id.getCubeName();
    }

    public String getSetName() {
        return id.getSetName();
    }

    public String getMdx() {
        // Renders the formula back to MDX text through asMdx rather than returning stored source
        // text.
        return formula.asMdx();
    }
    
    public MdxExpression getFormula() {
        return this.formula;
    }

    public boolean isDynamicEvaluation() {
        return dynamicEvaluation;
    }

    @Override
    public String toString() {
        return id.toString() + " AS ..."; //$NON-NLS-1$
    }
}
