package rallemex.dorvefen.ux.common.reply.payload;

import rallemex.dorvefen.olap.component.command.builtin.OlapSchemaLifeCycleStatus;
import rallemex.dorvefen.ux.UxRestReplyPayload;
import rallemex.dorvefen.ux.UxSerializable;
import rallemex.dorvefen.ux.builder.model.UxExtraNavigationTree;
import rallemex.dorvefen.ux.builder.usecase.UxBuilderUseCaseName;
import rallemex.dorvefen.ux.common.app.UxApp;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the payloads of a UX reply. Besides its own content a payload carries the navigation
 * decorations attached by the query (apps, use cases, current use case, OOM notice, warning).
 */
@SuppressWarnings("unused")
public abstract class UxReplyPayload implements UxSerializable, UxRestReplyPayload {

    /**
     * All decorations stay null until an attach method sets them.
     */
    @Nullable private List<UxApp> apps;
    @Nullable private String appTitle;
    @Nullable private List<UxUseCase> useCases;
    @Nullable private UxExtraNavigationTree extraNavigation;
    @Nullable private UxUseCase useCase;
    @Nullable private String useCaseAdditionalInfo;
    @Nullable private String oom;
    @Nullable private UxReplyPayloadWarning warning;

    /**
     * Protected: only concrete payloads are instantiated.
     */
    protected UxReplyPayload() {
    }

    /**
     * The hooks below default to the plain case; subclasses override only what applies to them.
     */
    public boolean isMdxOnError() {
        return false;
    }

    public boolean serializeSpecialFloatingPointValues() {
        return false;
    }

    @Nullable
    public OlapSchemaLifeCycleStatus extractSchemaLifeCycleStatus() {
        return null;
    }

    /**
     * The payload written by the REST API; the same object by default.
     */
    public UxRestReplyPayload toRestFormat() {
        return this;
    }

    /**
     * No-op by default; override in payloads that hold something to free.
     */
    public void release() {
    }

    public boolean hasUseCase() {
        return useCase != null;
    }

    @Nullable
    public UxUseCase currentUseCase() {
        return useCase;
    }

    /**
     * These use-case checks are all false when no use case is attached.
     */
    public boolean isCurrentUseCaseWithSemanticLayerExtraNavigation() {
        return useCase != null && useCase.isNamed(UxBuilderUseCaseName.SemanticLayer);
    }

    public boolean isCurrentUseCaseWithMeasuresExtraNavigation() {
        return useCase != null && useCase.isNamed(UxBuilderUseCaseName.Measures);
    }

    public boolean isForSchemaDefRevisions() {
        return useCase != null && useCase.isNamed(UxBuilderUseCaseName.SchemaDefRevisions);
    }

    /**
     * Each attach method overwrites the earlier value rather than merging with it.
     */
    public void attachApps(List<UxApp> apps) {
        this.apps = apps;
    }

    /**
     * Passing null clears a warning attached earlier.
     */
    public void attachWarning(@Nullable UxReplyPayloadWarning warning) {
        this.warning = warning;
    }

    /**
     * Title, use cases and extra navigation are replaced together; a null appTitle or
     * extraNavigation clears that part.
     */
    public void attachUseCases(@Nullable String appTitle, List<UxUseCase> useCases, @Nullable UxExtraNavigationTree extraNavigation) {
        this.appTitle = appTitle;
        this.useCases = useCases;
        this.extraNavigation = extraNavigation;
    }

    public void attachUseCaseAdditionalInfo(String useCaseAdditionalInfo) {
        this.useCaseAdditionalInfo = useCaseAdditionalInfo;
    }

    /**
     * The use case set here drives hasUseCase and the three checks above.
     */
    public void attachUseCase(UxUseCase useCase) {
        this.useCase = useCase;
    }

    public void attachOOM(String info) {
        this.oom = info;
    }
}
