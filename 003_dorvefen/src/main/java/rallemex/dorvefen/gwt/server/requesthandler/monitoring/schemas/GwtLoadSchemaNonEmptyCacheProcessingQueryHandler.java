/*
 * Pre-builds the non-empty caches for the cubes of a named schema and answers with a string
 * status. handleImpl returns "done:nothing" early when the request is being cancelled or names no
 * schema. Otherwise it gets the schema with a full-control schema permission object in READ lock
 * mode and collects the distinct non-empty cubes of its cubes. For each measure group of each such
 * cube it fills one cache per indexing hierarchy, then one per pair of hierarchies. Runtime
 * failures are logged and swallowed, so once a schema name is present the reply is always "done".
 */
package rallemex.dorvefen.gwt.server.requesthandler.monitoring.schemas;

import rallemex.dorvefen.authorization.permissions.applications.OlapRoleApplicationPermissions;
import rallemex.dorvefen.authorization.permissions.common.OlapRoleAuthorizationException;
import rallemex.dorvefen.authorizationx.permissions.schemas.OlapRoleSchemasFullControlPermissions;
import rallemex.dorvefen.gwt.base.shared.model.GwtInfo;
import rallemex.dorvefen.gwt.base.shared.model.strings.GwtString;
import rallemex.dorvefen.gwt.server.requesthandler.common.GwtAbstractQueryHandler;
import rallemex.dorvefen.gwt.shared.portlets.monitoring.command.schemas.GwtLoadSchemaNonEmptyCacheProcessingQuery;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.cube.OlapRegularCube;
import rallemex.dorvefen.olap.entity.hierarchy.OlapHierarchy;
import rallemex.dorvefen.olap.entity.permissions.IOlapSchemasPermission;
import rallemex.dorvefen.olap.eval.cache.OlapCacheManager;
import rallemex.dorvefen.olap.eval.cache.nonempty.OlapCubeNonEmptyCache;
import rallemex.dorvefen.olap.eval.cache.nonempty.OlapNonEmptyCacheHierarchyCombination;
import rallemex.dorvefen.olap.facts.OlapFactCubeManager;
import rallemex.dorvefen.olap.facts.OlapFactMeasureGroupBaseManager;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;
import rallemex.dorvefen.server.request.request.common.DorveFenServerRequestContext;
import rallemex.dorvefen.server.request.request.gwt.DorveFenGwtServerRequestContext;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public class GwtLoadSchemaNonEmptyCacheProcessingQueryHandler extends GwtAbstractQueryHandler<GwtLoadSchemaNonEmptyCacheProcessingQuery, GwtInfo> {

    @Override
    protected AssertProcessor createAssertRequestAuthorizedProcessor() {
        return new AssertProcessor() {
            @Override
            public void assertRequestAuthorized(DorveFenServerRequestContext requestContext,
                                                Object request,
                                                OlapRoleApplicationPermissions permissions) throws OlapRoleAuthorizationException {
            }
        };
    }

    @Override
    protected GwtInfo handleImpl(DorveFenGwtServerRequestContext dorveFenServerRequestContext, GwtLoadSchemaNonEmptyCacheProcessingQuery serverRequest) {
        final OlapEngineRequestContext engineRequestContext = dorveFenServerRequestContext.getOlapEngineRequestContext();
        final Logger logger = engineRequestContext.getLoggers().builder();
        // Cancellation is checked only here, before any work starts; nothing in this method checks
        // it again once the loops below are running.
        if (dorveFenServerRequestContext.isCancelling()) {
            return new GwtString("done:nothing", "done:nothing");
        }
        final String schemaName = serverRequest.getSchema();
        // A request without a schema name is a no-op: it logs a warning and answers
        // "done:nothing", the same reply as a cancelled request.
        if (schemaName == null) {
            logger.warn("Load schema NON EMPTY cache processing unexpected missing schema");
            return new GwtString("done:nothing", "done:nothing");
        }
        try {
            final OlapEngineComponent olapEngine = engineRequestContext.getOlapEngineComponent();
            final OlapCacheManager cacheManager = engineRequestContext.getCacheManager();
            final IOlapSchemasPermission permissions = new OlapRoleSchemasFullControlPermissions();
            // A null schema skips all cache work and goes to the info-level branch at the end; the
            // reply is still "done".
            final OlapSchema schema = olapEngine.getAuthorizedSchema(engineRequestContext, permissions, DorveFenSchemaAccessLockMode.READ, schemaName);
            if (schema != null) {
                // A set is used because several regular cubes may return the same non-empty cube.
                // For example, cubes A and B that both return N give a single entry N, so N's
                // caches are built once. This relies on OlapRegularCube's equals and hashCode.
                final Set<OlapRegularCube> neCubes = new HashSet<OlapRegularCube>();
                final List<OlapRegularCube> cubes = schema.getCubes();
                for (OlapRegularCube cube : cubes) {
                    neCubes.add(cube.getNonEmptyCube());
                }
                for (OlapRegularCube neCube : neCubes) {
                    final OlapFactCubeManager cubeFactManager = neCube.getCubeFactManager();
                    final Collection<OlapFactMeasureGroupBaseManager> facts = cubeFactManager.getFactManagers();
                    for (OlapFactMeasureGroupBaseManager measureGroup : facts) {
                        // The cache is looked up once per measure group. A null result skips that
                        // group entirely, both the single-hierarchy and the pairwise steps.
                        final OlapCubeNonEmptyCache neCache = cacheManager.getOrCreateNonEmptyCache(neCube);
                        if (neCache != null) {
                            // The indexing hierarchies are created once per group and reused for
                            // the pairwise combinations, so both steps cover the same list.
                            final List<OlapHierarchy> indexingHierarchies = measureGroup.createIndexingHierarchies();
                            for (OlapHierarchy hierarchy : indexingHierarchies) {
                                logger.debug("[schema] schema [" + schemaName + "] NON EMPTY cache started [" + neCube.getNameX() + "] [" + measureGroup.getName() + "] : [" + hierarchy.getNameX() + "]");
                                // All single-hierarchy caches of the group are built before any
                                // two-hierarchy cache below.
                                neCache.createCache1(engineRequestContext, measureGroup, hierarchy);
                            }
                            // Each combination from the same hierarchy list gives a pair
                            // (hierarchy1, hierarchy2), and a two-hierarchy cache is built for
                            // each pair.
                            final List<OlapNonEmptyCacheHierarchyCombination> combinations = OlapNonEmptyCacheHierarchyCombination.combinations(indexingHierarchies);
                            for (OlapNonEmptyCacheHierarchyCombination combination : combinations) {
                                final OlapHierarchy hierarchy1 = combination.getHierarchy1();
                                final OlapHierarchy hierarchy2 = combination.getHierarchy2();
                                logger.debug("[schema] schema [" + schemaName + "] NON EMPTY cache started [" + neCube.getNameX() + "] [" + measureGroup.getName() + "] : [" + hierarchy1.getNameX() + "] x [" + hierarchy2.getNameX() + "]");
                                neCache.createCache2(engineRequestContext, measureGroup, hierarchy1, hierarchy2);
                            }
                        }
                    }
                }
                // This line is reached only after every non-empty cube has been processed without
                // a runtime exception.
                logger.debug("[schema] schema [" + schemaName + "] NON EMPTY cache completed");
            } else if (logger.isInfoEnabled()) {
                logger.info("[schema] schema [" + schemaName + "] NON EMPTY cache processing not performed : missing schema");
            }
        } catch (RuntimeException ex) {
            logger.warn("Load schema [" + schemaName + "] NON EMPTY cache processing unexpected error", ex);
        }
        return new GwtString("done", "done");
    }

}
