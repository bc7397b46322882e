/*
 * Drains an iterator into a paginated list, starting from reset and stopping when next returns
 * null. Two variants also count the tuples and fail once the count passes a limit.
 */
package rallemex.dorvefen.collection;

import rallemex.common.collection.CdPaginatedList;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.select.context.OlapSelectStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapSetFormulaEvaluationContext;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.List;

public abstract class OlapIteratorHelper {

	/**
	 * Has no limit, so the whole result is held in memory.
	 */
	public static <T> List<T> extractTuples(IOlapIterator<T> iterator) {
		final List<T> tuples = new CdPaginatedList<>(); {
			iterator.reset();
			T tuple;
			while ((tuple = iterator.next()) != null) {
				tuples.add(tuple);
			}
		}
		return tuples;
	}

	public static <T> List<T> extractTuplesForSetMaterialization(OlapSetFormulaEvaluationContext context, IOlapIterator<T> iterator, String setName, int limit) {
		final List<T> tuples = new CdPaginatedList<>(); {
			int count = 0;
			iterator.reset();
			T tuple;
			while ((tuple = iterator.next()) != null) {
				// The count is checked before the tuple is added, so exactly limit tuples are
				// accepted. For example, limit 3 with four tuples throws on the fourth, and limit
				// 0 throws on the first tuple.
				if (++count > limit) {
					OlapLoggers.MDX_EVALUATION.error("[mdx] set( " + setName + " ) materialization limit reached [" + limit + "]");
					throw new OlapEvaluationException(context, OlapErrorCode.SET_MATERIALIZATION_LIMIT, setName, limit);
				}
				tuples.add(tuple);
			}
		}
		return tuples;
	}

	public static <T> List<T> extractTuplesForAxisTidyMaterialization(OlapSelectStatementExecutionContext context, IOlapIterator<T> iterator, int axis, boolean withNonEmpty, final int limit) {
		final List<T> tuples = new CdPaginatedList<>(); {
			int count = 0;
			iterator.reset();
			T tuple;
			while ((tuple = iterator.next()) != null) {
				// Uses the same pre-add check. The error is logged first, and withNonEmpty changes
				// only the log text and which error code is thrown.
				if (++count > limit) {
					OlapLoggers.MDX_EVALUATION.error("[mdx] axis(" + axis + "): " + (withNonEmpty ? " NON EMPTY " : "") + "materialization limit reached [" + limit + "]");
					if (!withNonEmpty) {
						throw new OlapEvaluationException(context, OlapErrorCode.TIDY_AXIS_MATERIALIZATION_LIMIT, axis, limit);
					} else {
						throw new OlapEvaluationException(context, OlapErrorCode.TIDY_AXIS_MATERIALIZATION_LIMIT_NE, axis, limit);
					}
				}
				tuples.add(tuple);
			}
		}
		return tuples;
	}

}
