package rallemex.dorvefen.ux.common.usecase;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the use case opening a query. Id, caption, group and URL default to the query's;
 * build() gives null when the user may not run the query.
 */
public class UxUseCaseBuilder {

    private final UxQueryContext context;
    private final UxQueryMeta meta;

    private String id;
    @Nullable private String caption;
    @Nullable private UxUrl url;
    @Nullable private List<UxAction> actions;
    @Nullable private UxUseCaseTitle extraTitle;
    private int order;

    public UxUseCaseBuilder(UxQueryContext context, UxQueryMeta meta) {
        this.context = context;
        this.meta = meta;
        // The default id is the query name; withId replaces it.
        this.id = meta.queryName().name();
    }

    public UxUseCaseBuilder withId(UxUseCaseName id) {
        return withId(id.name());
    }

    public UxUseCaseBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public UxUseCaseBuilder withCaption(@Nullable String caption) {
        this.caption = caption;
        return this;
    }

    public UxUseCaseBuilder withUrl(UxUrl url) {
        this.url = url;
        return this;
    }

    public UxUseCaseBuilder withActions(@Nullable List<UxAction> actions) {
        this.actions = actions;
        return this;
    }

    public UxUseCaseBuilder withExtraTitle(@Nullable UxUseCaseTitle extraTitle) {
        this.extraTitle = extraTitle;
        return this;
    }

    public UxUseCaseBuilder withOrder(int order) {
        this.order = order;
        return this;
    }

    /**
     * @param hidden true for a use case not listed in the menu (e.g. opened on one entity)
     */
    @Nullable
    public UxUseCase build(boolean hidden) {
        // Checked first, so nothing is translated or built for a user who may not run the query.
        if (!meta.isAuthorized(context)) {
            return null;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        // An explicit caption wins; otherwise the id is translated.
        String caption_ = caption != null ? caption : babylon.translateUseCaseCaption(id);
        String[] groups = meta.getGroup();
        // Group parts are joined with dots, e.g. {"admin", "users"} gives "admin.users"; null or
        // empty means no group.
        String group = groups != null && groups.length > 0 ? String.join(".", groups) : null;
        String groupCaption = group != null ? babylon.translateUseCaseGroup(group) : null;
        // -1 marks no group. The group key, not its caption, is used to look up both the caption
        // and the order.
        int groupOrder = group != null ? babylon.translateUseCaseGroupOrder(group) : -1;
        // url stays null unless withUrl was called, and the query's own URL is used then.
        UxUrl url_ = url != null ? url : meta.createQueryUrl();
        return new UxUseCase(id, caption_, groupCaption, groupOrder, order, url_, meta.helpUrl(), actions, extraTitle, hidden);
    }
}
