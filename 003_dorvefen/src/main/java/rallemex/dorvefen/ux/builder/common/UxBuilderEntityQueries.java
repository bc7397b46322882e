package rallemex.dorvefen.ux.builder.common;

import rallemex.dorvefen.request.log.OlapRequestId;
import rallemex.dorvefen.ux.builder.UxSchemaBuilderQuery;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchema;
import rallemex.dorvefen.ux.builder.model.UxBuilderSchemaLock;
import rallemex.dorvefen.ux.builder.service.UxBuilderSchemaServiceException;
import rallemex.dorvefen.ux.common.action.UxAction;
import rallemex.dorvefen.ux.common.action.UxActionPerformed;
import rallemex.dorvefen.ux.common.meta.UxQueryMeta;
import rallemex.dorvefen.ux.common.model.UxModel;
import rallemex.dorvefen.ux.common.model.UxModelReplyPayload;
import rallemex.dorvefen.ux.common.query.UxQueryContext;
import rallemex.dorvefen.ux.common.reply.UxReply;

import org.jetbrains.annotations.Nullable;

/**
 * The generic queries on one entity of a schema definition (cube, dimension, table...): read it
 * as a model, save a model into it, delete it.
 */
public final class UxBuilderEntityQueries {

    private UxBuilderEntityQueries() {
    }

    /**
     * Finds the entity inside the read or update callback, using the lock held there;
     * UxBuilderEntities provides such lookups.
     */
    @FunctionalInterface
    public interface Lookup {
        Object lookup(UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException;
    }

    @FunctionalInterface
    public interface Remover {
        void remove(UxBuilderSchemaLock lock, UxBuilderSchema schema) throws UxBuilderSchemaServiceException;
    }

    @FunctionalInterface
    public interface SaveAction {
        @Nullable
        UxAction create(UxQueryContext context, UxSchemaId schemaId);
    }

    /**
     * The entity as a model (at the current revision) with the action saving it.
     */
    public static class Read extends UxSchemaBuilderQuery {
        private final Lookup lookup;
        private final SaveAction save;

        public Read(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, Lookup lookup, SaveAction save) {
            super(meta, requestId, schemaId);
            this.lookup = lookup;
            this.save = save;
        }

        @Override
        protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
            // Lookup and conversion both run inside the read callback, so the model and its
            // revision number come from the same state of the definition.
            UxModel model = queryContext.getPersistentSchemaService().readSchema(schemaId, (lock, schema) ->
                queryContext.getUxModelTypeRepository().convertToUxModel(queryContext, lock.getRevNumber(), schema.getDefinition(lock), lookup.lookup(lock, schema)));
            // The save action is built after the lock is released; it may be null when the page
            // offers no save.
            return UxReply.success(new UxModelReplyPayload(model, save.create(queryContext, schemaId)));
        }
    }

    /**
     * The model sent back is written into the entity; fails when the definition changed since the
     * model was read.
     */
    public static class Save extends UxSchemaBuilderQuery {
        private final Lookup lookup;
        private final UxModel model;

        public Save(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, Lookup lookup, UxModel model) {
            super(meta, requestId, schemaId);
            this.lookup = lookup;
            this.model = model;
        }

        @Override
        protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
            String operation = meta.queryName().name();
            // The revision read with the model is passed on, so an update made in the meantime is
            // rejected instead of being overwritten.
            return queryContext.getPersistentSchemaService().updateSchema(schemaId, model.getRevNumber(), operation, (lock, schema) -> {
                // The entity is looked up again under the update lock. An entity removed since the
                // model was read fails as not found.
                queryContext.getUxModelTypeRepository().applyToServerModel(queryContext, model, lookup.lookup(lock, schema));
                return UxReply.actionSuccess(new UxActionPerformed(true));
            });
        }
    }

    /**
     * Removes the entity (after the constraint checks of the remover).
     */
    public static class Delete extends UxSchemaBuilderQuery {
        private final Remover remover;

        public Delete(UxQueryMeta meta, OlapRequestId requestId, UxSchemaId schemaId, Remover remover) {
            super(meta, requestId, schemaId);
            this.remover = remover;
        }

        @Override
        protected UxReply executeQueryForPersistentSchema(UxQueryContext queryContext) throws UxBuilderSchemaServiceException {
            String operation = meta.queryName().name();
            // There is no model read beforehand, so -1 is passed instead of a client revision.
            return queryContext.getPersistentSchemaService().updateSchema(schemaId, -1, operation, (lock, schema) -> {
                remover.remove(lock, schema);
                return UxReply.actionSuccess(new UxActionPerformed(true));
            });
        }
    }
}
