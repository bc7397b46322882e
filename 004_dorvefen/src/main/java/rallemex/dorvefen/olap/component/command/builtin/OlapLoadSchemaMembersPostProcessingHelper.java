/*
 * Runs a one-pass post-processing of a schema's members after loading. execute fetches the schema
 * with full-control permissions under a read lock and runs postProcessMembers only when the schema
 * exists and reports it needs it. postProcessMembers visits every member of every level in
 * hierarchies that are neither base nor category, and computes the cardinality of each member's
 * base bitmap. A RuntimeException from the pass is logged as an error and rethrown, then caught in
 * execute and logged as a warning, so execute itself does not propagate it. The done message with
 * elapsed time is logged whether or not the pass failed.
 */
package rallemex.dorvefen.olap.component.command.builtin;

import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasFullControlPermissions;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.entity.member.OlapMember;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapOneBitmap;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import org.apache.log4j.Logger;

public class OlapLoadSchemaMembersPostProcessingHelper {

    public void execute(final OlapEngineRequestContext engineRequestContext, final String schemaName) {
        final Logger logger = engineRequestContext.getLoggers().builder();
        final long start = System.currentTimeMillis();
        try {
            if (logger.isInfoEnabled()) {
                logger.info("[schema] schema [" + schemaName + "] members post-processing started");
            }
            final OlapEngineComponent olapEngine = engineRequestContext.getOlapEngineComponent();
            // Full-control permissions are used so the schema is obtained regardless of the
            // caller's roles.
            final IOlapSchemasPermission permissions = new OlapRoleSchemasFullControlPermissions();
            final OlapSchema schema = olapEngine.getAuthorizedSchema(engineRequestContext, permissions, DorveFenSchemaAccessLockMode.READ, schemaName);
            if (schema != null) {
                if (schema.requiresLoadSchemaMembersPostProcessing()) {
                    postProcessMembers(logger, schema);
                } else {
                    if (logger.isInfoEnabled()) {
                        logger.info("[schema] schema [" + schemaName + "] members post-processing not performed : not required");
                    }
                }
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("[schema] schema [" + schemaName + "] members post-processing not performed : missing schema");
                }
            }
        } catch (final RuntimeException ex) {
            logger.warn("[schema] schema [" + schemaName + "] : members post-processing unexpected post-processing error", ex);
        } finally {
            if (logger.isInfoEnabled()) {
                logger.info("[schema] schema [" + schemaName + "] members post-processing done [" + CdTimeUtils.formatMillisEx(start) + "]");
            }
        }
    }

    private void postProcessMembers(final Logger logger, final OlapSchema schema) {
        try {
            schema.getDimensions().forEach(dimension -> dimension.getHierarchies().forEach(hierarchy -> {
                if (!hierarchy.isBase() && !hierarchy.isCategory()) {
                    hierarchy.getLevels().forEach(level -> level.forEachMember(element -> {
                        final OlapMember member = element;
                        final OlapBitmap memberBitmap = member.getBaseMemberBitmap();
                        // computes the cardinality of each member bitmap up front
                        if (memberBitmap != null && memberBitmap != OlapOneBitmap.INSTANCE) {
                            // The returned count is discarded; bitmaps that are null or the shared
                            // OlapOneBitmap instance, compared by identity, are skipped.
                            memberBitmap.cardinality();
                        }
                    }));
                }
            }));
        } catch (final RuntimeException ex) {
            logger.error("[schema] schema [" + schema.getName() + "] post-processing unexpected error", ex);
            throw ex;
        } finally {
            // The schema is told post-processing is done even when the pass failed, before the
            // exception is rethrown.
            schema.onLoadSchemaMembersPostProcessingDone();
        }
    }
}
