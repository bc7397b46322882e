package rallemex.dorvefen.ux.common.usecase.repository;

import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.url.UxUrl;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseBuilder;
import rallemex.dorvefen.ux.common.usecase.UxUseCaseName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * The use cases of one console application for the current user. A use case whose query the
 * user may not run is not registered.
 */
public abstract class UxUseCaseRepository {

    protected final UxQueryContext queryContext;
    /**
     * LinkedHashMap keeps registration order for getUseCases; putting a name again replaces its
     * value in place.
     */
    private final Map<String, UxUseCase> useCases = new LinkedHashMap<>();
    // The use cases whose actions are those of their meta: made on first lookup, once the
    // repository is built (the actions may look up other use cases of this repository).
    private final Map<String, Supplier<UxUseCase>> withMetaActions = new HashMap<>();

    protected UxUseCaseRepository(UxQueryContext queryContext) {
        this.queryContext = queryContext;
    }

    /**
     * Identifies the application of the repository (e.g. "admin").
     */
    protected abstract String getType();

    /**
     * The bookmark of a use case URL, as kept by the client in its navigation history.
     */
    public static String asBookmark(UxUrl url) {
        // The whole URL text, query parameters included.
        return url.toUrl();
    }

    protected void register(UxUseCaseName name, UxQueryMeta meta) {
        registerWithMetaActions(name, meta, 0);
    }

    protected void register(UxUseCaseName name, UxQueryMeta meta, int order) {
        registerWithMetaActions(name, meta, order);
    }

    /**
     * Use cases without a position (e.g. creations): listed after the positioned ones.
     */
    protected void registerU(UxUseCaseName name, UxQueryMeta meta) {
        // Integer.MAX_VALUE sorts after every other order within the same group.
        registerWithMetaActions(name, meta, Integer.MAX_VALUE);
    }

    private void registerWithMetaActions(UxUseCaseName name, UxQueryMeta meta, int order) {
        // Registered first without actions, so it can be found while other use cases make theirs;
        // the supplier later rebuilds it with the meta's actions.
        if (doRegister(name, meta, null, null, order, false)) {
            // The supplier runs build again on first lookup, authorization check and translations
            // included.
            withMetaActions.put(name.name(), () -> build(name, meta, null, meta.createActions(queryContext), order, false));
        }
    }

    protected void register(UxUseCaseName name, UxQueryMeta meta, @Nullable UxUrl url, @Nullable List<UxAction> actions, int order) {
        doRegister(name, meta, url, actions, order, false);
    }

    /**
     * Reachable by its name (e.g. from a link) but not listed in the menu.
     */
    protected void registerHIDDEN(UxUseCaseName name, UxQueryMeta meta, @Nullable UxUrl url, @Nullable List<UxAction> actions) {
        doRegister(name, meta, url, actions, 0, true);
    }

    private boolean doRegister(UxUseCaseName name, UxQueryMeta meta, @Nullable UxUrl url, @Nullable List<UxAction> actions, int order, boolean hidden) {
        UxUseCase useCase = build(name, meta, url, actions, order, hidden);
        // A use case the user may not run is left out entirely, so getUseCase returns null for it.
        if (useCase != null) {
            useCases.put(name.name(), useCase);
        }
        return useCase != null;
    }

    @Nullable
    private UxUseCase build(UxUseCaseName name, UxQueryMeta meta, @Nullable UxUrl url, @Nullable List<UxAction> actions, int order, boolean hidden) {
        UxUseCaseBuilder builder = new UxUseCaseBuilder(queryContext, meta)
            .withId(name)
            .withActions(actions)
            .withOrder(order);
        if (url != null) {
            builder.withUrl(url);
        }
        return builder.build(hidden);
    }

    @Nullable
    public UxUseCase getUseCase(UxUseCaseName name) {
        return getUseCase(name.name());
    }

    @Nullable
    private UxUseCase getUseCase(String name) {
        // removed first: a use case among its own actions is found without them
        Supplier<UxUseCase> withActions = withMetaActions.remove(name);
        if (withActions != null) {
            // Replaces the entry made without actions; the supplier is already removed, so each
            // name is rebuilt once.
            useCases.put(name, withActions.get());
        }
        return useCases.get(name);
    }

    /**
     * The use cases listed in the menu, in registration order.
     */
    public List<UxUseCase> getUseCases() {
        List<UxUseCase> listed = new ArrayList<>();
        // Iterates a copy of the keys because getUseCase writes into useCases, also for other
        // names when actions look them up.
        for (String name : new ArrayList<>(useCases.keySet())) {
            UxUseCase useCase = getUseCase(name);
            if (!useCase.isHidden()) {
                listed.add(useCase);
            }
        }
        return listed;
    }
}
