package rallemex.dorvefen.ux.builder;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.common.UxSchemaId;
import rallemex.dorvefen.ux.builder.model.UxExtraNavigationTree;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxPayloadReply;
import rallemex.dorvefen.ux.common.usecase.UxUseCase;
import rallemex.dorvefen.ux.common.usecase.repository.UxUseCaseRepository;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Base of the builder queries working on one schema definition: their replies carry the use
 * cases of that schema (and the extra navigation of the semantic layer and measures pages).
 */
public abstract class UxSchemaBuilderQuery extends UxBuilderQuery {

    /**
     * Selects the schema definition whose use case repository, entities and navigation this query
     * works on.
     */
    protected final UxSchemaId schemaId;

    protected UxSchemaBuilderQuery(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId) {
        super(meta, requestId);
        this.schemaId = schemaId;
    }

    public UxSchemaId getSchemaId() {
        return schemaId;
    }

    /**
     * Every reply of a schema page carries the schema id, so the client can keep the schema in the
     * links it builds.
     */
    @Override
    protected void attachUseCaseAdditionalInfo(UxQueryContext queryContext, UxPayloadReply reply) {
        reply.withUseCaseAdditionalInfo(schemaId.asUseCaseAdditionalInfo());
    }

    /**
     * The page of a use case of the schema (e.g. SemanticLayer, Measures) is that use case.
     */
    @Override
    protected void attachUseCase(UxQueryContext queryContext, UxPayloadReply reply) {
        // The use case is matched on the query name. When none matches, nothing is attached. When
        // several match, withUseCase is called once for each.
        for (UxUseCase useCase : queryContext.getOrCreateSchemaBuilderUseCaseRepository(schemaId).getUseCases()) {
            if (useCase.getId().equals(meta.queryName().name())) {
                reply.withUseCase(useCase);
            }
        }
    }

    @Override
    protected void attachUseCases(UxQueryContext queryContext, UxPayloadReply reply) {
        UxUseCaseRepository repository = queryContext.getOrCreateSchemaBuilderUseCaseRepository(schemaId);
        // The sort runs on a copy, so the repository's own list is never reordered.
        List<UxUseCase> useCases = new ArrayList<>(repository.getUseCases());
        useCases.sort(UxUseCase.MENU_COMPARATOR);
        reply.withUseCases(schemaId.asUseCaseAdditionalInfo(), useCases, createExtraNavigation(queryContext, reply));
    }

    /**
     * Returns null when the current use case has no extra navigation, or when building it fails.
     * Such a failure never fails the whole reply.
     */
    @Nullable
    private UxExtraNavigationTree createExtraNavigation(UxQueryContext queryContext, UxPayloadReply reply) {
        try {
            // The semantic layer is tested first, so it wins when a use case asks for both.
            if (reply.isCurrentUseCaseWithSemanticLayerExtraNavigation()) {
                return UxExtraNavigationTree.createForSemanticLayer(queryContext, schemaId);
            }
            if (reply.isCurrentUseCaseWithMeasuresExtraNavigation()) {
                return UxExtraNavigationTree.createForMeasures(queryContext, schemaId);
            }
        } catch (UxBuilderSchemaServiceException ex) {
            // the reply is sent without the extra navigation
        }
        return null;
    }
}
