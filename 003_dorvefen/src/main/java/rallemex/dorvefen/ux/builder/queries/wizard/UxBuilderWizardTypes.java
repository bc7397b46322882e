package rallemex.dorvefen.ux.builder.queries.wizard;

import rallemex.dorvefen.ux.UxActionResult;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.url.UxUrl;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The types of entities a creation wizard can build, by group (e.g. the data source types).
 */
@SuppressWarnings("unused")
public class UxBuilderWizardTypes extends UxActionResult {

    /**
     * One type an entry can be built as; create is null when there is no action to start it.
     */
    public static class Type implements UxSerializable {
        private final String id;
        private final String caption;
        private final UxUrl image;
        @Nullable private final UxAction create;

        public Type(String id, String caption, UxUrl image, @Nullable UxAction create) {
            this.id = id;
            this.caption = caption;
            this.image = image;
            this.create = create;
        }
    }

    /**
     * A group of types shown together, e.g. the data source types; the list is kept as given, in
     * its order.
     */
    public static class Group implements UxSerializable {
        private final String id;
        private final String caption;
        private final List<Type> types;

        public Group(String id, String caption, List<Type> types) {
            this.id = id;
            this.caption = caption;
            this.types = types;
        }
    }

    private final List<Group> groups;

    public UxBuilderWizardTypes(List<Group> groups) {
        this.groups = groups;
    }
}
