package rallemex.dorvefen.olap.goodies.perspective;

import rallemex.common.mdx.scanner.CdMdxToken;
import rallemex.dorvefen.olap.entity.scalar.OlapNonScalarAbstractEntity;

import org.jetbrains.annotations.Nullable;

/**
 * A line giving a new name to an entity (dimension, hierarchy, level or member).
 */
public class OlapPerspectiveRenameDefinitionLine extends OlapPerspectiveDefinitionLine {

    private final OlapNonScalarAbstractEntity entity;
    /**
     * The source text between "rename" and AS, with its spacing as written.
     */
    private final String entityMdx;
    private final String name;

    /**
     * The token may be null, for lines not read from a definition.
     */
    public OlapPerspectiveRenameDefinitionLine(@Nullable CdMdxToken firstToken, OlapNonScalarAbstractEntity entity, String entityMdx, String name) {
        super(firstToken);
        this.entity = entity;
        this.entityMdx = entityMdx;
        this.name = name;
    }

    public OlapNonScalarAbstractEntity getEntity() {
        return entity;
    }

    /**
     * The entity as written in the definition.
     */
    public String getEntityMdx() {
        return entityMdx;
    }

    /**
     * The new name.
     */
    public String getName() {
        return name;
    }
}
