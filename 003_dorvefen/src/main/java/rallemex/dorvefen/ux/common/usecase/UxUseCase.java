package rallemex.dorvefen.ux.common.usecase;

import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.url.UxUrl;

import java.util.Comparator;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * A page of a console application: reached from the menu (unless hidden) or from a link, it
 * calls its query URL and offers its actions.
 */
@SuppressWarnings("unused")
public class UxUseCase implements UxSerializable {

    /**
     * Menu order: group order, then group caption, then the order within the group, then caption.
     */
    public static final Comparator<UxUseCase> MENU_COMPARATOR = Comparator
        .comparingInt((UxUseCase useCase) -> useCase.groupOrder)
        .thenComparing(useCase -> useCase.group != null ? useCase.group : "")
        .thenComparingInt(useCase -> useCase.order)
        .thenComparing(useCase -> useCase.caption != null ? useCase.caption : "");

    private final String id;
    @Nullable private final String caption;
    /**
     * The translated group caption, not the group key; MENU_COMPARATOR sorts null as an empty
     * string.
     */
    @Nullable private final String group;
    /**
     * -1 when the meta has no group, so ungrouped use cases sort before any group with a higher
     * order.
     */
    private final int groupOrder;
    /**
     * Order within the group; Integer.MAX_VALUE puts a use case last (see registerU).
     */
    private final int order;
    private final UxUrl url;
    @Nullable private final UxUrl helpUrl;
    @Nullable private final List<UxAction> actions;
    @Nullable private final UxUseCaseTitle extraTitle;
    private final boolean hidden;

    /**
     * Package-private: use cases are made by UxUseCaseBuilder, which checks authorization first.
     */
    UxUseCase(String id, @Nullable String caption, @Nullable String group, int groupOrder, int order, UxUrl url, @Nullable UxUrl helpUrl,
              @Nullable List<UxAction> actions, @Nullable UxUseCaseTitle extraTitle, boolean hidden) {
        this.id = id;
        this.caption = caption;
        this.group = group;
        this.groupOrder = groupOrder;
        this.order = order;
        this.url = url;
        this.helpUrl = helpUrl;
        this.actions = actions;
        this.extraTitle = extraTitle;
        this.hidden = hidden;
    }

    public String getId() {
        return id;
    }

    @Nullable
    public String getCaption() {
        return caption;
    }

    public UxUrl getUrl() {
        return url;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * Compares the id with name(); an id set with withId(String) matches only a name with the same
     * text.
     */
    public boolean isNamed(UxUseCaseName name) {
        return id.equals(name.name());
    }
}
