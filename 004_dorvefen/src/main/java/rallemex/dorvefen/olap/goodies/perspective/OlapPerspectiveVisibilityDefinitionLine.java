package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.mdx.parser.exception.MdxParserException;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A line showing or hiding entities (dimensions, hierarchies, levels, members, measure groups,
 * cubes) in the perspective.
 */
public class OlapPerspectiveVisibilityDefinitionLine extends OlapPerspectiveDefinitionLine {

    public interface Visitor {
        void visit(OlapNonScalarAbstractEntity mdxEntity, boolean isVisible) throws MdxParserException;
    }

    /**
     * Held as passed, not copied.
     */
    private final List<OlapNonScalarAbstractEntity> entities;
    private final boolean visible;

    public OlapPerspectiveVisibilityDefinitionLine(@Nullable CdMdxToken firstToken, List<OlapNonScalarAbstractEntity> entities, boolean visible) {
        super(firstToken);
        this.entities = entities;
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Visits every entity in order, not only members, each with the line's flag. If the visitor
     * throws, the remaining entities are not visited and the earlier visits stand.
     */
    public void forEachMember(Visitor visitor) throws MdxParserException {
        for (OlapNonScalarAbstractEntity entity : entities) {
            visitor.visit(entity, visible);
        }
    }
}
