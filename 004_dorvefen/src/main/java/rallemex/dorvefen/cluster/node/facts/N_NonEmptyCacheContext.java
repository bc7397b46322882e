package rallemex.dorvefen.cluster.node.facts;

import rallemex.dorvefen.cluster.node.context.N_CancellingContext;

/**
 * Context of the non-empty cache computations: only cancellation.
 */
@FunctionalInterface
public interface N_NonEmptyCacheContext extends N_CancellingContext {
}
