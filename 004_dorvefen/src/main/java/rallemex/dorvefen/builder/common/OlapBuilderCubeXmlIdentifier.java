package rallemex.dorvefen.builder.common;

import java.util.Objects;

/**
 * Type of a definition property holding the id of a cube of the schema (the editor offers the existing ones).
 */
public final class OlapBuilderCubeXmlIdentifier {

    private final String id;

    public OlapBuilderCubeXmlIdentifier(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal by id alone, with two null ids counting as equal, in step with hashCode, so
        // instances work as map or set keys.
        return obj instanceof OlapBuilderCubeXmlIdentifier other && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        // Gives the bare id, so the editor shows the id itself; null when the id is null.
        return id;
    }
}
