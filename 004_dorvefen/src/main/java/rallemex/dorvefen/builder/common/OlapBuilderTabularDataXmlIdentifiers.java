package rallemex.dorvefen.builder.common;

import java.util.List;
import java.util.Objects;

/**
 * Type of a definition property holding the ids of several tables or views of the schema.
 */
public final class OlapBuilderTabularDataXmlIdentifiers {

    private final List<String> ids;

    public OlapBuilderTabularDataXmlIdentifiers(List<String> ids) {
        // The given list is held as is, so later changes to it also change equals and hashCode.
        this.ids = ids;
    }

    public List<String> getIds() {
        return ids;
    }

    @Override
    public boolean equals(Object obj) {
        // List equality: the same ids in the same order; a null list equals only another null
        // list.
        return obj instanceof OlapBuilderTabularDataXmlIdentifiers other && Objects.equals(ids, other.ids);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ids);
    }

    @Override
    public String toString() {
        return String.valueOf(ids);
    }
}
