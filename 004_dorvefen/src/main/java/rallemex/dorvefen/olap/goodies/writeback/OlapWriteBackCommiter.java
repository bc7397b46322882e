/*
 * Commits a transaction's write-backs, one chain per measure, by building new fact columns and
 * swapping them in. First, a copy of each measure's writable column is made and every write-back
 * of its chain is applied to it. If any measure fails, the copies already built are cleaned up and
 * the exception propagates with the facts untouched. Only then are the new columns installed in
 * their fact managers, the replaced columns cleaned up, and the engine told which fact managers
 * changed.
 */
package rallemex.dorvefen.olap.goodies.writeback;

import rallemex.dorvefen.cleaner.OlapFileCleaner;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.OlapEngineComponent;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.ONames;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.select.context.OlapTransactionStatementExecutionContext;
import rallemex.dorvefen.olap.facts.IOlapFactManagerForWriteBack;
import rallemex.dorvefen.olap.facts.column.columns.OlapDoubleWritableFactColumn;
import rallemex.dorvefen.olap.facts.column.columns.OlapScalarEntityFactColumn;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmap;
import rallemex.dorvefen.olap.index.bitmap.OlapBitmapCallback;
import rallemex.dorvefen.olap.loggers.OlapLoggers;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OlapWriteBackCommiter
{
	private final Map<OlapMeasureMember, OlapWriteBack> writeBacks;

	public OlapWriteBackCommiter(
		final Map<OlapMeasureMember, OlapWriteBack> writeBacks)
	{
		this.writeBacks = writeBacks;
	}

	public void commit(
		final OlapTransactionStatementExecutionContext context)
	{
		final OlapFileCleaner cleaner = context.getFileCleaner();
		// Collects one job per measure, so that no column is replaced until every copy is ready.
		final List<CommitJob> jobs = new ArrayList<>();

		try {
			for (final Map.Entry<OlapMeasureMember, OlapWriteBack> entry : writeBacks
				.entrySet())
			{
				final CommitJob job = commit(context, entry.getKey(),
					entry.getValue());

				jobs.add(job);
			}
		} catch (final RuntimeException ex) {
			// The failing measure has already cleaned its own copy, so only the copies of earlier
			// measures remain to clean here.
			cleanupWriteBackColumnResources(cleaner, jobs);

			throw ex;
		}

		final List<OlapScalarEntityFactColumn> prevColumns = new ArrayList<>();

		for (final CommitJob job : jobs) {
			// resetFactColumn returns the column it replaced, which is kept for cleanup after all
			// the swaps.
			final OlapScalarEntityFactColumn prevColumn = job.facts
				.resetFactColumn(job.measure, job.newColumn);

			prevColumns.add(prevColumn);
		}

		// A set, so a fact manager shared by several measures is reported only once.
		final Set<IOlapFactManagerForWriteBack> factManagers = new HashSet<>();

		for (final CommitJob job : jobs) {
			factManagers.add(job.facts);
		}

		cleanupFactColumnResources(cleaner, prevColumns);

		final OlapEngineRequestContext engineRequestContext = context
			.getRequestContext();
		final OlapEngineComponent olapEngine = engineRequestContext
			.getOlapEngineComponent();

		olapEngine.writeBackCommitted(engineRequestContext, context.getSchema(),
			factManagers);
	}

	private void cleanupWriteBackColumnResources(final OlapFileCleaner cleaner,
		final List<CommitJob> jobs)
	{
		for (final CommitJob job : jobs) {
			// Failures are logged and skipped, so one bad cleanup neither stops the others nor
			// replaces the exception being rethrown.
			try {
				job.newColumn.cleanupResources(cleaner);
			} catch (final RuntimeException ignored) {
				OlapLoggers.MDX_EVALUATION.warn("write-back : "
					+ "could not properly cleanup resources of new facts column [measure:"
					+ ONames.name4Log(job.measure) + "]");
			}
		}
	}

	private void cleanupFactColumnResources(final OlapFileCleaner cleaner,
		final List<OlapScalarEntityFactColumn> columns)
	{
		for (final OlapScalarEntityFactColumn column : columns) {
			// Logged per column, as above, because the new columns are already in place when this
			// runs.
			try {
				column.cleanupResources(cleaner);
			} catch (final RuntimeException ignored) {
				OlapLoggers.MDX_EVALUATION.warn("write-back: "
					+ "could not properly cleanup resources of initial facts column [measure:"
					+ column.getId().getColumnName() + "]");
			}
		}
	}

	private CommitJob commit(
		final OlapTransactionStatementExecutionContext context,
		final OlapMeasureMember measure, final OlapWriteBack writeBacks)
	{
		final IOlapFactManagerForWriteBack facts = writeBacks.getFactManager();
		final OlapCube cube = facts.getCube();

		// Checked per measure before copying, so a read-only cube fails the whole commit during
		// the first phase.
		if (!context.isCubeReadWrite(cube)) {
			throw new OlapEvaluationException(context,
				OlapErrorCode.WRITE_BACK_CUBE_READ_ONLY, ONames.name4Log(cube));
		}

		final OlapScalarEntityFactColumn column = facts.getFactColumn(measure);

		// Only columns of doubles (or floats) can take the new values.
		if (!(column instanceof OlapDoubleWritableFactColumn writableColumn)) {
			throw new OlapEvaluationException(context,
				OlapErrorCode.WRITE_BACK_COMMIT_TYPE_ERROR, ONames.name4Log(measure),
				column.getFriendlyTypeName());
		}

		// Values are written into a copy, so the installed column is unchanged until the swap.
		final OlapScalarEntityFactColumn newColumn = writableColumn.copyForWriteBack();

		try {
			commitWriteBackChainOnColumn(newColumn, writeBacks);
		} catch (final RuntimeException ex) {
			newColumn.cleanupResources(context.getFileCleaner());

			throw ex;
		}

		return new CommitJob(facts, measure, newColumn);
	}

	/**
	 * The write-backs of the chain in their order, each on the values left by the earlier ones.
	 */
	private void commitWriteBackChainOnColumn(final OlapScalarEntityFactColumn newColumn,
		final OlapWriteBack writeBack)
	{
		// Recursing first applies the earliest write-back before the later ones. For a chain A
		// then B, A's rows are written first, then B's, on top of A's results.
		if (writeBack.getPrevious() != null) {
			commitWriteBackChainOnColumn(newColumn, writeBack.getPrevious());
		}

		// The same column is both read and written, so each write-back sums and reads the values
		// left by the earlier ones.
		commitWriteBackOnColumn(newColumn, (OlapDoubleWritableFactColumn) newColumn,
			writeBack.getSubCubeBitmap(), writeBack);
	}

	private void commitWriteBackOnColumn(
		final OlapScalarEntityFactColumn column,
		final OlapDoubleWritableFactColumn newColumn,
		final OlapBitmap writeBackedBitmap, final OlapWriteBack writeBack)
	{
		// The total is taken before any row of this write-back changes, so every row's share uses
		// the same total.
		final double existingCellsValue = writeBack.getExistingCellsValue(column);

		writeBackedBitmap.apply(new OlapBitmapCallback() {
			@Override
			public boolean onRange(int startRowId, int endRowId) {
				for (int rowId = startRowId; rowId < endRowId; rowId++) {
					final Comparable value = column.getValueAsObject(rowId);
					// A missing fact counts as 0.0. Rows outside this sub-cube are left unchanged
					// by this write-back.
					final double cellValue = value != null ? ((Number) value).doubleValue() : 0.0;

					newColumn.setQuickRawFact(rowId,
						writeBack.getNewCellValue(cellValue, existingCellsValue));
				}
				return true;
			}
		});
	}

	/**
	 * Pairs a measure's new column with the fact manager it will be installed in.
	 */
	static class CommitJob
	{
		final IOlapFactManagerForWriteBack facts;
		final OlapMeasureMember measure;

		final OlapScalarEntityFactColumn newColumn;

		CommitJob(final IOlapFactManagerForWriteBack facts,
			final OlapMeasureMember measure,
			final OlapScalarEntityFactColumn newColumn)
		{
			this.facts = facts;
			this.measure = measure;
			this.newColumn = newColumn;
		}
	}
}
