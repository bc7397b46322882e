package rallemex.dorvefen.ux.common.action;

import rallemex.dorvefen.ux.UxActionContinuationKind;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQueryMeta;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.common.field.UxField;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.processor.UxBabylonService;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the action calling a query. The id, caption and URL default to the query's; build()
 * gives null when the current user is not authorized to run the query.
 */
public class UxActionBuilder {

    private final UxQueryContext context;
    private final UxQueryMeta meta;
    @Nullable private final UxSchemaId schemaId;

    private String id;
    @Nullable private String caption;
    @Nullable private UxUrl url;
    @Nullable private List<UxField> params;
    @Nullable private String okCancel;
    private boolean withOkCancel;
    @Nullable private UxActionContinuationKind continuation;
    @Nullable private UxUseCase useCase;
    @Nullable private Integer placement;
    private int attrs;

    public UxActionBuilder(UxQueryContext context, UxQueryMeta meta) {
        this(context, meta, null);
    }

    public UxActionBuilder(UxQueryContext context, UxQueryMeta meta, @Nullable UxSchemaId schemaId) {
        this.context = context;
        this.meta = meta;
        this.schemaId = schemaId;
        // The id defaults to the query name. It is also the key of the translated caption and
        // confirmation text, so withId changes both defaults.
        this.id = meta.queryName().name();
    }

    public UxActionBuilder withId(String id) {
        this.id = id;
        return this;
    }

    public UxActionBuilder withCaption(@Nullable String caption) {
        this.caption = caption;
        return this;
    }

    public UxActionBuilder withUrl(UxUrl url) {
        this.url = url;
        return this;
    }

    /**
     * Called with no argument, this sets an empty list. Never calling it leaves params null.
     */
    public UxActionBuilder withParams(UxField... params) {
        this.params = Arrays.asList(params);
        return this;
    }

    /**
     * Asks a confirmation with the default translated message of the action.
     */
    public UxActionBuilder withOkCancel() {
        this.withOkCancel = true;
        return this;
    }

    /**
     * A null message behaves like withOkCancel(): the translated default is looked up at build
     * time.
     */
    public UxActionBuilder withOkCancel(@Nullable String message) {
        this.withOkCancel = true;
        this.okCancel = message;
        return this;
    }

    public UxActionBuilder withContinuation(UxActionContinuationKind continuation) {
        this.continuation = continuation;
        return this;
    }

    public UxActionBuilder withUseCase(@Nullable UxUseCase useCase) {
        this.useCase = useCase;
        return this;
    }

    public UxActionBuilder withPlacement(int placement) {
        this.placement = placement;
        return this;
    }

    public UxActionBuilder withAttrs(int attrs) {
        this.attrs = attrs;
        return this;
    }

    /**
     * Returns null when the user may not run the query, and callers must then skip the action.
     * Defaults are resolved only here, so the order of the with* calls does not matter.
     */
    @Nullable
    public UxAction build() {
        if (!meta.isAuthorized(context)) {
            return null;
        }
        UxBabylonService babylon = context.getUxBabylonService();
        String caption_ = caption != null ? caption : babylon.translateActionCaption(id);
        String okCancel_ = withOkCancel ? (okCancel != null ? okCancel : babylon.translateActionOkCancel(id)) : null;
        // URL precedence: first an explicit URL, then the schema-bound URL when a schema id is
        // given and the meta is a schema builder query, and otherwise the query's plain URL.
        UxUrl url_ = url != null ? url
            : schemaId != null && meta instanceof UxSchemaBuilderQueryMeta schemaMeta ? schemaMeta.createQueryUrl(schemaId)
            : meta.createQueryUrl();
        // Taken from the schema id even when an explicit URL was given.
        String additionalInfo = schemaId != null ? schemaId.asUseCaseAdditionalInfo() : null;
        return new UxAction(id, caption_, url_, params, okCancel_, continuation, useCase, placement, attrs, additionalInfo);
    }
}
