package rallemex.dorvefen.mdx.parser.ast.select;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.ast.expression.MdxExpression;
import rallemex.dorvefen.mdx.parser.ast.expression.id.MdxIdentifierExpression;
import rallemex.dorvefen.mdx.parser.ast.statement.MdxStatementExpression;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * [WITH ...] SELECT axes FROM cube-or-subselect [WHERE slicer] [CELL PROPERTIES ...].
 */
public class MdxSelectStatementExpression extends MdxStatementExpression {
    /**
     * Given by the parser: WITH items and cell properties are not children, so the span cannot be
     * taken from getChildren.
     */
    private final CdMdxToken firstToken;
    private final CdMdxToken lastToken;
    private final List<MdxSelectWithClause> withClauses;
    private final List<MdxSelectQueryAxisClause> axes;
    /**
     * The FROM clause is a cube or a sub-select (see the class comment); getChildren adds
     * whichever is non-null.
     */
    @Nullable
    private final MdxIdentifierExpression cube;
    @Nullable
    private final MdxSelectStatementExpression subSelect;
    @Nullable
    private final MdxExpression slicer;
    @Nullable
    private final MdxSelectCellPropertyListClause cellProperties;

    public MdxSelectStatementExpression(CdMdxToken firstToken, CdMdxToken lastToken, List<MdxSelectWithClause> withClauses,
                                        List<MdxSelectQueryAxisClause> axes, @Nullable MdxIdentifierExpression cube,
                                        @Nullable MdxSelectStatementExpression subSelect, @Nullable MdxExpression slicer,
                                        @Nullable MdxSelectCellPropertyListClause cellProperties) {
        this.firstToken = firstToken;
        this.lastToken = lastToken;
        this.withClauses = withClauses;
        this.axes = axes;
        this.cube = cube;
        this.subSelect = subSelect;
        this.slicer = slicer;
        this.cellProperties = cellProperties;
    }

    @Override
    public CdMdxToken getFirstToken() {
        return firstToken;
    }

    @Override
    protected CdMdxToken doGetLastToken() {
        return lastToken;
    }

    /**
     * Axis expressions, then the cube or sub-select, then the slicer.
     */
    @Override
    public List<MdxExpression> getChildren() {
        // A new list on each call, so callers may change it. WITH items and cell properties are
        // never included, so walks over the children skip them. Only each axis's expression is
        // added, not the axis clause itself.
        List<MdxExpression> children = new ArrayList<>();
        for (MdxSelectQueryAxisClause axis : axes) {
            children.add(axis.getExpression());
        }
        if (cube != null) {
            children.add(cube);
        }
        if (subSelect != null) {
            children.add(subSelect);
        }
        if (slicer != null) {
            children.add(slicer);
        }
        return children;
    }

    public List<MdxSelectWithClause> getWithClauses() {
        return withClauses;
    }

    public List<MdxSelectQueryAxisClause> getAxes() {
        return axes;
    }

    @Nullable
    public MdxIdentifierExpression getCube() {
        return cube;
    }

    @Nullable
    public MdxSelectStatementExpression getSubSelect() {
        return subSelect;
    }

    @Nullable
    public MdxExpression getSlicer() {
        return slicer;
    }

    @Nullable
    public MdxSelectCellPropertyListClause getCellProperties() {
        return cellProperties;
    }

    @Override
    public String toString() {
        return "SELECT ...";
    }
}
