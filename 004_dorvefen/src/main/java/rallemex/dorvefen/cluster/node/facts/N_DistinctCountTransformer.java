/*
 * Rewrites the distinct-count measure columns of a set of fact pages. apply wraps doApply with
 * progress phase and event notifications and timing logs. For each transformable measure, doApply
 * first gathers the unique values of every page into one sorted list. It then has each page
 * transform its column against that shared list and sums the size pairs the pages return.
 * transformUniqueFacts picks the narrowest integer kind that fits the count of unique values,
 * creates the new column from it, and releases the old column's resources. Cancellation is checked
 * before work starts and between measures and pages.
 */
package rallemex.dorvefen.cluster.node.facts;

import rallemex.common.collection.CdCollections;
import rallemex.common.collection.CdISortedList;
import rallemex.common.collection.CdPaginatedSortedList;
import rallemex.common.collection.CdPair;
import rallemex.common.utils.CdTimeUtils;
import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.cluster.node.context.N_OlapContext;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;

import java.util.List;

import org.apache.log4j.Logger;

public abstract class N_DistinctCountTransformer {
    public static void apply(
            N_OlapContext context,
            OlapFileCleaner fileCleaner,
            String owner,
            List<N_FactPage> partitions) {
        // If cancellation is already set, the call returns before any progress notification is
        // sent.
        if (context.isCancelling()) {
            return;
        }
        long start = System.currentTimeMillis();
        Logger logger = context.loggers().builder();
        if (logger.isInfoEnabled()) {
            logger.info("[distinct-count] " + owner + " :: distinct-count processing started");
        }
        context.onProgressPhase("distinctCountStarted");
        context.onProgressEvent("distinctCountStarted");
        doApply(context, fileCleaner, partitions);
        context.onProgressPhase("distinctCountDone");
        context.onProgressEvent("distinctCountDone");
        if (logger.isInfoEnabled()) {
            logger.info("[distinct-count] " + owner
                    + " :: distinct-count processing done [" + CdTimeUtils.formatMillisEx(start) + "]");
        }
    }

    private static void doApply(N_OlapContext context, OlapFileCleaner fileCleaner, List<N_FactPage> partitions) {
        if (partitions.isEmpty()) {
            return;
        }
        // The list of measure columns is read from the first non-null page only and then applied
        // to every page.
        N_FactPage onePartition = CdCollections.firstNotNull(partitions);
        if (onePartition != null) {
            List<Integer> measures = onePartition.getDistinctTransformableColumns();
            for (Integer measureIdx : measures) {
                if (context.isCancelling()) {
                    return;
                }
                CdPair<Long, Long> sizes = new CdPair<>(0L, 0L);
                long start = System.nanoTime();
                // The list is shared by every page. It must be complete before the second loop
                // starts, so each page maps its values against the same full set.
                CdISortedList<Comparable> uniqueFacts = new CdPaginatedSortedList();
                for (N_FactPage partition : partitions) {
                    // Cancellation only breaks this loop. The second loop then breaks at once, the
                    // log line is still written, and the next measure returns.
                    if (context.isCancelling()) {
                        break;
                    }
                    if (partition != null) {
                        partition.addAllDistincts(context, uniqueFacts, measureIdx);
                    }
                }
                for (N_FactPage partition : partitions) {
                    if (context.isCancelling()) {
                        break;
                    }
                    if (partition != null) {
                        CdPair<Long, Long> optim = partition.distinctTransform(context, fileCleaner, uniqueFacts, measureIdx);
                        // Both parts of the returned size pair are summed across pages. They form
                        // the numerator and denominator of the logged ratio.
                        sizes.fst += optim.fst;
                        sizes.snd += optim.snd;
                    }
                }
                Logger logger = context.loggers().builder();
                if (logger.isInfoEnabled()) {
                    String measure = onePartition.getMeasureName(measureIdx);
                    // The ratio is rounded up to one decimal place. For example, with fst 23 and
                    // snd 7, 230/7 is 32.86, which ceils to 33 and logs as x3.3.
                    double sizeOptim = Math.ceil(10.d * sizes.fst / sizes.snd) / 10.d;
                    logger.info("[distinct-count] measure [" + measure + "] optim. done ["
                            + CdTimeUtils.formatNanosEx(start) + "] x" + sizeOptim + " size optim.");
                }
            }
        }
    }

    public static OlapScalarEntityFactColumn transformUniqueFacts(N_OlapContext context, OlapFileCleaner fileCleaner,
            N_DistinctCountTransformKind[] transformation, OlapScalarEntityFactColumn from, CdISortedList<Comparable> uniqueFacts) {
        // Up to 32767 unique values gives SHORT, up to 2147483647 gives INTEGER, and anything
        // above gives LONG. For example, 40000 unique values picks INTEGER.
        long uniqueFactsCount = uniqueFacts.getLongSize();
        OlapScalarEntityFactColumn to = null;
        try {
            if (uniqueFactsCount <= Short.MAX_VALUE) {
                to = from.createColumnForDistinctCountTransform(N_DistinctCountTransformKind.SHORT);
                // The caller receives the chosen kind through the first slot of the array, so the
                // array needs at least one element.
                transformation[0] = N_DistinctCountTransformKind.SHORT;
            } else if (uniqueFactsCount <= Integer.MAX_VALUE) {
                to = from.createColumnForDistinctCountTransform(N_DistinctCountTransformKind.INTEGER);
                transformation[0] = N_DistinctCountTransformKind.INTEGER;
            } else {
                to = from.createColumnForDistinctCountTransform(N_DistinctCountTransformKind.LONG);
                transformation[0] = N_DistinctCountTransformKind.LONG;
            }
            // The new column is filled and trimmed before the source column's resources are
            // released, so the source is only released after a successful transform.
            from.transformUniqueFacts(context, uniqueFacts, to);
            to.trimToSize();
            from.cleanupResources(fileCleaner);
            return to;
        } catch (RuntimeException ex) {
            if (to != null) {
                to.cleanupResources(fileCleaner);
            }
            throw ex;
        }
    }
}
