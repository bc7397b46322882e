/*
 * Evaluates an UPDATE CUBE statement into pending write-backs held by the session rather than in
 * the facts. Setup resolves the target cube and builds the execution context. Execution creates
 * one tuple-evaluation context, shares it across every TV entry, and executes the entries in list
 * order. Each TV evaluates its tuple, finds its measure, checks the tuple, and evaluates the
 * numeric value and optional weight. It then adds an OlapWriteBack for that measure to the
 * session. In prepare mode nothing is evaluated, and only the blank result labelled with the cube
 * name is returned.
 */
package rallemex.dorvefen.olap.goodies.writeback;

import rallemex.common.babylon.CdBabylonService;
import rallemex.dorvefen.configuration.component.properties.OlapProperties;
import rallemex.dorvefen.configuration.component.properties.OlapProperty;
import rallemex.dorvefen.enums.OlapAggregationType;
import rallemex.dorvefen.exception.OlapErrorCode;
import rallemex.dorvefen.olap.component.context.OlapEngineRequestContext;
import rallemex.dorvefen.olap.component.naming.OlapNameContext;
import rallemex.dorvefen.olap.cube.OlapCube;
import rallemex.dorvefen.olap.entity.OlapEntity;
import rallemex.dorvefen.olap.entity.member.OlapMeasureMember;
import rallemex.dorvefen.olap.entity.result.OlapResBlankStatementDataSet;
import rallemex.dorvefen.olap.entity.result.script.OlapResScriptInfo;
import rallemex.dorvefen.olap.entity.scalar.OlapScalarEntity;
import rallemex.dorvefen.olap.entity.tuple.OlapTuple;
import rallemex.dorvefen.olap.eval.exception.OlapEvaluationException;
import rallemex.dorvefen.olap.eval.execinstr.gf.context.GFContext;
import rallemex.dorvefen.olap.eval.id.OlapIdentifierInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstr;
import rallemex.dorvefen.olap.eval.instr.OlapInstrExecListener;
import rallemex.dorvefen.olap.eval.instr.OlapInstrLocationRange;
import rallemex.dorvefen.olap.eval.instr.OlapInstrVisitor;
import rallemex.dorvefen.olap.eval.select.OlapWriteBackStatementInstr;
import rallemex.dorvefen.olap.eval.select.context.OlapUpdateCubeStatementExecutionContext;
import rallemex.dorvefen.olap.eval.select.context.OlapUpdateCubeTupleEvaluationContext;
import rallemex.dorvefen.olap.schema.OlapSchema;
import rallemex.dorvefen.pub.olap.IOlapNumeric;
import rallemex.dorvefen.request.task.DorveFenSchemaAccessLockMode;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * UPDATE CUBE statement: each tuple of the cube gets its new value, kept in the transaction of the
 * session until COMMIT writes it in the facts. The cube name is resolved while the context is set
 * up, so an unknown cube fails there.
 */
public class OlapUpdateCubeInstr
	extends OlapWriteBackStatementInstr<OlapUpdateCubeStatementExecutionContext>
{
	public static final boolean DEPRECATED = true;

	private final OlapIdentifierInstr cubeNameInstr;
	private final List<TV> tupleValues;

	public OlapUpdateCubeInstr(final OlapInstrLocationRange range,
		final OlapIdentifierInstr cubeNameInstr, final List<TV> tupleValues)
	{
		super(range);

		this.cubeNameInstr = cubeNameInstr;
		// Every child instruction, including those held by each TV, gets this statement as its
		// parent before the list is stored.
		this.cubeNameInstr.setParent(this);

		for (final TV tupleValue : tupleValues) {
			tupleValue.setParent(this);
		}

		this.tupleValues = tupleValues;
	}

	@Override
	public DorveFenSchemaAccessLockMode getSchemaAccessLockMode() {
		// Only a read lock: the facts are written by COMMIT.
		return DorveFenSchemaAccessLockMode.READ;
	}

	@Override
	public String typeForError() {
		return "UPDATE CUBE";
	}

	private String getCubeName() {
		// Only the last part of the identifier is used as the cube name, so a qualified name
		// resolves by its final segment.
		final String cubeName = cubeNameInstr.getId().getLastPartAsName();

		return cubeName;
	}

	@Override
	public void accept(final OlapInstrVisitor v) {
		// Children are visited only when the visitor's visit of this statement returns true. The
		// cube name comes first, then each TV in list order.
		if (v.visit(this)) {
			cubeNameInstr.accept(v);

			for (final TV tupleValue : tupleValues) {
				tupleValue.accept(v);
			}
		}
	}

	@Override
	protected OlapUpdateCubeStatementExecutionContext doSetupExecutionContext(
		final OlapEngineRequestContext requestContext,
		final @Nullable List<OlapProperty> properties,
		final @Nullable OlapInstrExecListener instrExecutionListener,
		final OlapSchema schema)
	{
		final OlapNameContext nameContext = requestContext.getNameContext();

		final String cubeName = getCubeName();
		// Resolved here, before execution, so every TV writes to the same cube, held by the
		// context.
		final OlapCube cube = requestContext.getExistingCubeByName(nameContext,
			cubeNameInstr.getLocationRange(), schema, cubeName);

		final OlapProperties props = requestContext.getOlapEngineProperties()
			.override(properties);

		return new OlapUpdateCubeStatementExecutionContext(requestContext, props,
			instrExecutionListener, schema, cube);
	}

	@Override
	protected OlapEntity doExecute(
		final OlapUpdateCubeStatementExecutionContext context)
	{
		// Nothing is changed when the statement is only checked.
		if (!context.isPrepareExecutionMode()) {
			// One tuple context serves all entries, so they all share the same cube and session.
			final OlapUpdateCubeTupleEvaluationContext tupleContext = new OlapUpdateCubeTupleEvaluationContext(
				context);

			for (final TV tupleValue : tupleValues) {
				tupleValue.execute(tupleContext);
			}
		}

		final String cubeName = getCubeName();

		// The result carries the cube name, captured before the anonymous class, as its script
		// label.
		return new OlapResBlankStatementDataSet(context.getSchema().getName(), "?") {
			@Override
			public OlapResScriptInfo asScriptResultInfo(final CdBabylonService babylon) {
				return new OlapResScriptInfo("update cube", cubeName);
			}
		};
	}

	@Override
	public String toStringForDebugger() {
		return "Update Cube...";
	}

	/**
	 * One tuple-and-value entry: the tuple to write, the new value, the allocation method and an
	 * optional weight. weightInstr may be null.
	 */
	public static class TV {
		private final OlapInstr tupleInstr;
		private final OlapInstr valueInstr;
		private final OlapWriteBackMethodType method;
		private final @Nullable OlapInstr weightInstr;

		public TV(final OlapInstr tupleInstr, final OlapInstr valueInstr,
			final OlapWriteBackMethodType method, final OlapInstr weightInstr)
		{
			this.tupleInstr = tupleInstr;
			this.valueInstr = valueInstr;
			this.method = method;
			this.weightInstr = weightInstr;
		}

		void setParent(final OlapInstr parent) {
			tupleInstr.setParent(parent);
			valueInstr.setParent(parent);

			// The weight is optional, so it gets a parent only when present.
			if (weightInstr != null) {
				weightInstr.setParent(parent);
			}
		}

		public void accept(final OlapInstrVisitor v) {
			tupleInstr.accept(v);
			valueInstr.accept(v);

			if (weightInstr != null) {
				weightInstr.accept(v);
			}
		}

		/**
		 * Adds the write-back of the tuple (its measure and its members) to the transaction of the
		 * session.
		 */
		public void execute(
			final OlapUpdateCubeTupleEvaluationContext context)
		{
			// Each entry gets its own evaluation context from the shared tuple context.
			final GFContext gContext = context.createGFContext();
			final OlapTuple tuple = tupleInstr.prepare(gContext).eval(gContext, false)
				.toTuple(gContext);

			OlapMeasureMember measure = null;

			// Every member is scanned, and the last measure member found wins. For example, a
			// tuple holding two measures uses the second.
			for (int i = 0; i < tuple.getMemberCount(); i++) {
				if (tuple.getMember(i) instanceof OlapMeasureMember tupleMeasure) {
					measure = tupleMeasure;
				}
			}

			// This test runs before checkTuple, so an empty tuple fails with the missing-measure
			// error rather than the invalid-tuple one.
			if (measure == null) {
				throw new OlapEvaluationException(tupleInstr.getLocationRange(),
					OlapErrorCode.UPDATE_CUBE_MANDATORY_MEASURE);
			}

			// The tuple is checked before the value and weight are evaluated, so a rejected tuple
			// never evaluates them.
			checkTuple(context.getNameContext(), measure, tuple);

			final double value = evalDouble(gContext, valueInstr);
			final Double weight = weightInstr != null ? evalDouble(gContext, weightInstr) : null;

			// The write-back is added under its measure in the session. It resolves its fact rows
			// when constructed, but nothing touches the facts until COMMIT.
			context.getSessionContext().addWriteBack(measure,
				new OlapWriteBack(context.getCube(), measure, tuple, value, method, weight));
		}

		/**
		 * Prepares and evaluates an expression to a scalar and returns it as a double. Any
		 * non-numeric scalar fails with a type mismatch that names its friendly type.
		 */
		private static double evalDouble(final GFContext gContext, final OlapInstr instr) {
			final OlapScalarEntity value = instr.prepare(gContext).eval(gContext, true)
				.toValue(gContext, gContext.getTupleEvaluator());

			if (!(value instanceof IOlapNumeric numeric)) {
				throw new OlapEvaluationException(instr.getLocationRange(),
					OlapErrorCode.TYPE_MISMATCH, "numeric", value.getFriendlyTypeName());
			}

			return numeric.doubleValue();
		}

		private void checkTuple(final OlapNameContext nameContext,
			final OlapMeasureMember measure, final OlapTuple tuple)
		{
			// An invalid or memberless tuple is rejected at the tuple expression's location.
			if (tuple.isInvalid() || tuple.getMemberCount() == 0) {
				throw new OlapEvaluationException(tupleInstr.getLocationRange(),
					OlapErrorCode.UPDATE_CUBE_INVALID_TUPLE);
			}

			// The first calculated member found aborts the entry and is reported by its unique
			// name without keys.
			for (int i = 0; i < tuple.getMemberCount(); i++) {
				if (tuple.getMember(i).isCalculated()) {
					throw new OlapEvaluationException(tupleInstr.getLocationRange(),
						OlapErrorCode.UPDATE_CUBE_CALC_MEMBERS_NOT_SUPPORTED,
						tuple.getMember(i).getUniqueNameWithoutKeys(nameContext));
				}
			}

			// Only SUM measures pass, because the commit splits a sub-cube total across its facts.
			// Any other aggregation type is rejected, with the type named in the message.
			if (measure.getHierarchyAggregationType() != OlapAggregationType.SUM) {
				throw new OlapEvaluationException(tupleInstr.getLocationRange(),
					OlapErrorCode.UPDATE_CUBE_MEASURE_AGGREGATION_NOT_SUPPORTED,
					measure.getUniqueName(nameContext),
					measure.getHierarchyAggregationType().toString());
			}
		}
	}
}
